package com.bd.gravityzone.policymodel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher=0x7f050029;
        public static final int ic_action_search=0x7f050028;
    }

    public static final class string {
    	private string() {}
    	
    	public static final int app_name=0x7f0b0022;    	
    }
    
    public static final class style {
    	private style() {}
    	
    	public static final int AppTheme = 0x7f0c0000;
    }
}
