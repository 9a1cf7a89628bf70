/*
 * Describes a product status report. Events wraps a list of Psev entries, and each entry's Data
 * record holds update flags, two times, the product id and Feature entries. Data reaches the
 * product's check, install and update results through Locations and then Product. Every result
 * type repeats the same three ints, and each engine class pairs its own Check and Update types
 * with a Version and a SignaturesNumber.
 */
package com.bd.gravityzone.policymodel;

import java.util.ArrayList;
import java.util.List;

public class ProductStatus {
    /**
     * All nested classes here are non-static inner classes, so building one by hand needs an
     * enclosing ProductStatus instance.
     */
    public class Psev
    {
        public Data data;
    }
    
    public class Data
    {
    	public boolean AutomaticUpdateForProduct;
    	public boolean PendingRestart;
    	/**
    	 * Times are plain ints throughout this report, so no value above Integer.MAX_VALUE fits.
    	 */
    	public int LastUpdateTime;
    	public int LastCheckTime;
    	public String ProductId;
    	/**
    	 * The field shares its type's name, which compiles because Java keeps field and type names
    	 * apart.
    	 */
    	public Locations Locations;    	
    	/**
    	 * Declared as ArrayList rather than List, with no initializer, so it is null until
    	 * assigned.
    	 */
    	public ArrayList<Feature> Features;
    }
    
    public class Locations
        {
        	public Product Product;
        }
    
        /**
         * Product adds install alongside check and update and keeps Version as a String, but
         * unlike the engine classes it has no SignaturesNumber.
         */
        public class Product
        {
	    	public ProductCheck check;
	    	public Install install;
	    	public ProductUpdate update;
	    	public String Version;
        }
        
	        /**
	         * Each of the per-engine Check and Update classes, and Product's, has the same three
	         * int fields (lastSucceededTime, error, time). A change to one does not carry over to
	         * the others.
	         */
	        public class ProductUpdate
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            

	        public class Install
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	} 
	
	        public class ProductCheck
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	} 

               /**
                * The engine classes share one shape: check, update, Version and SignaturesNumber.
                * Each one pairs with its own per-engine Check and Update types.
                */
               public class Otengines
               {
	        	public OtenginesCheck   check;
	        	public OtenginesUpdate update;
	        	public String     Version;
	        	public int         SignaturesNumber;
               }  

	        public class OtenginesUpdate
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            
	
	         public class OtenginesCheck
	    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
	    	 }
        public class Antiphishing
        {
        	public AntiphishingCheck  check;
        	public AntiphishingUpdate update;
        	public String     Version;
        	public int         SignaturesNumber;
        }                
        
	        public class AntiphishingUpdate
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            

	         public class AntiphishingCheck
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}   
           public class Wfengines	       	
	       {
	        	public WfenginesCheck   check;
	        	public WfenginesUpdate update;
	        	public String     Version;
	        	public int         SignaturesNumber;
 	       }  

	        public class WfenginesUpdate
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            
	
	         public class WfenginesCheck
	    	 {
		    	 public int lastSucceededTime;
		    	 public int error;
		    	 public int time;
	    	 } 
	           public class UserControl
	 	       {
	 	        	public UserControlCheck   check;
	 	        	public UserControlUpdate update;
	 	        	public String     Version;
	 	        	public int         SignaturesNumber;
	 	       }  

		        public class UserControlUpdate
		    	{
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	}            
		
		         public class UserControlCheck
		    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	 }
	        
	           public class Antivirus
	 	       {
	 	        	public AntivirusCheck   check;
	 	        	public AntivirusUpdate update;
	 	        	public String     Version;
	 	        	public int         SignaturesNumber;
	 	       }  

		        public class AntivirusUpdate
		    	{
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;    
   	               }
		
		         public class AntivirusCheck
		    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	 }
		           public class AVC3EX
		 	       {
		 	        	public AVC3EXCheck  check;
		 	        	public AVC3EXUpdate update;
		 	        	public String   Version;
		 	        	public int         SignaturesNumber;
		 	       }  

			        public class AVC3EXUpdate
			    	{
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	}            
			
			         public class AVC3EXCheck
			    	 {
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	 }
		           /**
		            * AVC3 uses the plain Check and Update types, while each other engine class
		            * uses types prefixed with its own name.
		            */
		           public class AVC3
		 	       {
		 	        	public Check   check;
		 	        	public Update update;
		 	        	public String   Version;
		 	        	public int SignaturesNumber;
		 	       }  

			        public class Update
			    	{
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	}            
			
			         public class Check
			    	 {
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	 }    
	    		
    /**
     * One feature's id, its registration status as free text, and whether it is enabled.
     */
    public class Feature
        {
	    	public String id;
	    	public String registrationStatus;
	    	public boolean enabled;
        }
    
    /**
     * Top of the report: a list of Psev entries, null until assigned.
     */
    public class Events
    {
        public java.util.List<Psev> psevs;
    }
}
