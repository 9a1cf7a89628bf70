// Stand-in for the third-party pull parser of Android compiled (binary) XML, such as an APK's
// AndroidManifest.xml: only the members ScanSDFile calls.
package thirdparty.sdcard;

import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AXmlResourceParser {
    // Chunk types; every chunk starts with type (u16), header size (u16), size (u32), little-endian.
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;
    private static final int UTF8_FLAG = 1 << 8;
    /** Ints kept per attribute: namespace, name, type, data. */
    private static final int ATTR_INTS = 4;

    private ByteBuffer mData;
    private int mEnd;
    private String[] mStrings = new String[0];
    /** Namespaces in scope, each {prefix, uri}; mNamespaceCounts[d] of them are in scope at depth d. */
    private final ArrayList<String[]> mNamespaces = new ArrayList<>();
    private int[] mNamespaceCounts = new int[8];
    private int mDepth;
    private boolean mEndTagPending;
    private String mName;
    private int[] mAttributes = new int[0];

    public void open(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = stream.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        mData = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * As XmlPullParser.next: START_TAG, END_TAG, TEXT, then END_DOCUMENT on every later call.
     */
    public int next() throws XmlPullParserException, IOException {
        // The depth drops, and the element's namespaces leave scope, after its END_TAG.
        if (mEndTagPending) {
            mEndTagPending = false;
            mDepth--;
            while (mNamespaces.size() > mNamespaceCounts[mDepth]) {
                mNamespaces.remove(mNamespaces.size() - 1);
            }
        }
        if (mData.position() == 0) {
            if (mData.limit() < 8 || mData.getShort(0) != RES_XML_TYPE) {
                throw new XmlPullParserException("Not a compiled XML file");
            }
            mEnd = Math.min(mData.getInt(4), mData.limit());
            mData.position(mData.getShort(2) & 0xFFFF);
        }
        mAttributes = new int[0];
        while (mData.position() < mEnd) {
            int start = mData.position();
            int type = mData.getShort(start) & 0xFFFF;
            int headerSize = mData.getShort(start + 2) & 0xFFFF;
            int size = mData.getInt(start + 4);
            if (size < 8 || size > mEnd - start || headerSize > size) {
                throw new XmlPullParserException("Bad chunk at " + start);
            }
            mData.position(start + size);
            int body = start + headerSize;
            switch (type) {
                case RES_STRING_POOL_TYPE:
                    readStrings(start, headerSize);
                    break;
                case RES_XML_START_NAMESPACE_TYPE:
                    mNamespaces.add(new String[]{string(mData.getInt(body)), string(mData.getInt(body + 4))});
                    break;
                case RES_XML_START_ELEMENT_TYPE:
                    readElement(body);
                    return XmlPullParser.START_TAG;
                case RES_XML_END_ELEMENT_TYPE:
                    mName = string(mData.getInt(body + 4));
                    mEndTagPending = true;
                    return XmlPullParser.END_TAG;
                case RES_XML_CDATA_TYPE:
                    mName = null;
                    return XmlPullParser.TEXT;
                default:
                    // The resource map (ids of the attribute names) and namespace ends need nothing.
                    break;
            }
        }
        mName = null;
        return XmlPullParser.END_DOCUMENT;
    }

    /**
     * Pool header after the chunk header: string count, style count, flags, strings start (from
     * the chunk), styles start; then one offset per string. UTF-8 strings hold their UTF-16 and
     * byte lengths, UTF-16 ones their char length; a length with the top bit set takes two units.
     */
    private void readStrings(int start, int headerSize) {
        int count = mData.getInt(start + 8);
        boolean utf8 = (mData.getInt(start + 16) & UTF8_FLAG) != 0;
        int strings = start + mData.getInt(start + 20);
        mStrings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = strings + mData.getInt(start + headerSize + i * 4);
            if (utf8) {
                p += (mData.get(p) & 0x80) != 0 ? 2 : 1;
                int length = mData.get(p++) & 0xFF;
                if ((length & 0x80) != 0) {
                    length = (length & 0x7F) << 8 | mData.get(p++) & 0xFF;
                }
                mStrings[i] = new String(mData.array(), p, length, StandardCharsets.UTF_8);
            } else {
                int length = mData.getShort(p) & 0xFFFF;
                p += 2;
                if ((length & 0x8000) != 0) {
                    length = (length & 0x7FFF) << 16 | mData.getShort(p) & 0xFFFF;
                    p += 2;
                }
                mStrings[i] = new String(mData.array(), p, length * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    /**
     * Element: namespace, name, attribute start (from here), attribute size, attribute count.
     * Attribute: namespace, name, raw value, then the typed value (size u16, 0, type u8, data).
     */
    private void readElement(int body) {
        mName = string(mData.getInt(body + 4));
        int first = body + (mData.getShort(body + 8) & 0xFFFF);
        int size = mData.getShort(body + 10) & 0xFFFF;
        int count = mData.getShort(body + 12) & 0xFFFF;
        mAttributes = new int[count * ATTR_INTS];
        for (int i = 0; i < count; i++) {
            int a = first + i * size;
            mAttributes[i * ATTR_INTS] = mData.getInt(a);
            mAttributes[i * ATTR_INTS + 1] = mData.getInt(a + 4);
            mAttributes[i * ATTR_INTS + 2] = mData.get(a + 15) & 0xFF;
            mAttributes[i * ATTR_INTS + 3] = mData.getInt(a + 16);
        }
        mDepth++;
        if (mDepth >= mNamespaceCounts.length) {
            mNamespaceCounts = Arrays.copyOf(mNamespaceCounts, mDepth * 2);
        }
        mNamespaceCounts[mDepth] = mNamespaces.size();
    }

    private String string(int index) {
        return index >= 0 && index < mStrings.length ? mStrings[index] : null;
    }

    public String getName() {
        return mName;
    }

    /** The root element is at depth 1, on its START_TAG and its END_TAG alike. */
    public int getDepth() {
        return mDepth;
    }

    public int getAttributeCount() {
        return mAttributes.length / ATTR_INTS;
    }

    public String getAttributeName(int index) {
        return string(mAttributes[index * ATTR_INTS + 1]);
    }

    /** The prefix bound to the attribute's namespace, null when it has none. */
    public String getAttributePrefix(int index) {
        String uri = string(mAttributes[index * ATTR_INTS]);
        for (int i = mNamespaces.size() - 1; uri != null && i >= 0; i--) {
            if (uri.equals(mNamespaces.get(i)[1])) {
                return mNamespaces.get(i)[0];
            }
        }
        return null;
    }

    public int getAttributeValueType(int index) {
        return mAttributes[index * ATTR_INTS + 2];
    }

    public int getAttributeValueData(int index) {
        return mAttributes[index * ATTR_INTS + 3];
    }

    /** A string value from the pool; any other type as text. */
    public String getAttributeValue(int index) {
        int type = getAttributeValueType(index);
        int data = getAttributeValueData(index);
        return type == TypedValue.TYPE_STRING ? string(data) : TypedValue.coerceToString(type, data);
    }

    public int getNamespaceCount(int depth) {
        return mNamespaceCounts[depth];
    }

    public String getNamespacePrefix(int pos) {
        return mNamespaces.get(pos)[0];
    }

    public String getNamespaceUri(int pos) {
        return mNamespaces.get(pos)[1];
    }

    public void close() {
        mData = null;
    }
}
