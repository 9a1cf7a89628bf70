package com.bd.gravityzone.policymodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-shaped model of product status events. The capitalised field names must match the JSON keys
 * exactly, because Gson matches fields by name.
 */
public class ProductStatus {
    public class Psev
    {
        /**
         * Each psev wraps one Data status record.
         */
        public Data data;
    }
    
    public class Data
    {
    	public boolean AutomaticUpdateForProduct;
    	public boolean PendingRestart;
    	public int LastUpdateTime;
    	public int LastCheckTime;
    	public String ProductId;
    	public Locations Locations;    	
    	/**
    	 * This stays null when the status omits Features.
    	 */
    	public ArrayList<Feature> Features;
    }
    
    public class Locations
        {
        	public Product Product;
        }
    
        /**
         * Product has only check, install, update and Version. Unlike the engine classes, it
         * carries no SignaturesNumber.
         */
        public class Product
        {
	    	public Check5 check;
	    	public Install install;
	    	public Update5 update;
	    	public String Version;
        }
        
	        /**
	         * Each of the numbered Check and Update classes has the same three int fields
	         * (lastSucceededTime, error, time). A change to one does not carry over to the others.
	         */
	        public class Update5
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
	
	        public class Check5
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	} 

               /**
                * The engine classes share one shape: check, update, Version and SignaturesNumber.
                * Each one pairs with its own numbered Check and Update types.
                */
               public class Otengines
               {
	        	public Check7   check;
	        	public Update7 update;
	        	public String     Version;
	        	public int         SignaturesNumber;
               }  

	        public class Update7
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            
	
	         public class Check7
	    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
	    	 }
        public class Antiphishing
        {
        	public Check3  check;
        	public Update3 update;
        	public String     Version;
        	public int         SignaturesNumber;
        }                
        
	        public class Update3
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            

	         public class Check3
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}   
           public class Wfengines	       	
	       {
	        	public Check8   check;
	        	public Update8 update;
	        	public String     Version;
	        	public int         SignaturesNumber;
 	       }  

	        public class Update8
	    	{
	    		public int lastSucceededTime;
	    		public int error;
	    		public int time;
	    	}            
	
	         public class Check8
	    	 {
		    	 public int lastSucceededTime;
		    	 public int error;
		    	 public int time;
	    	 } 
	           public class UserControl
	 	       {
	 	        	public Check6   check;
	 	        	public Update6 update;
	 	        	public String     Version;
	 	        	public int         SignaturesNumber;
	 	       }  

		        public class Update6
		    	{
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	}            
		
		         public class Check6
		    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	 }
	        
	           public class Antivirus
	 	       {
	 	        	public Check4   check;
	 	        	public Update4 update;
	 	        	public String     Version;
	 	        	public int         SignaturesNumber;
	 	       }  

		        public class Update4
		    	{
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;    
   	               }
		
		         public class Check4
		    	 {
		    		public int lastSucceededTime;
		    		public int error;
		    		public int time;
		    	 }
		           public class AVC3EX
		 	       {
		 	        	public Check2  check;
		 	        	public Update2 update;
		 	        	public String   Version;
		 	        	public int         SignaturesNumber;
		 	       }  

			        public class Update2
			    	{
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	}            
			
			         public class Check2
			    	 {
			    		public int lastSucceededTime;
			    		public int error;
			    		public int time;
			    	 }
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
	    		
    public class Feature
        {
	    	public String id;
	    	public String registrationStatus;
	    	public boolean enabled;
        }
    
    /**
     * psevs is null when the key is absent.
     */
    public class Events
    {
        public java.util.List<Psev> psevs;
    }
}
