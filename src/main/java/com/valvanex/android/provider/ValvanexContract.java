/*
 * Declares the naming contract for the app's content provider: one authority, a base content URI,
 * a path segment per table, column-name interfaces, and a public class per table with its content
 * URI, MIME types, sort clauses and URI helpers. Each public class implements its columns
 * interface together with BaseColumns, so _ID and the table's columns are all reachable through
 * one class name. The getId and getHash helpers read path segment 1, the segment right after the
 * table path, which matches what buildIdUri and buildHashUri append.
 */
package com.valvanex.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ValvanexContract {
    /**
     * The authority becomes the host part of every URI built in this class.
     */
    public static final String CONTENT_AUTHORITY = "com.valvanex.android";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Table path segments are protected, so outside the package they are reached only through each
     * class's CONTENT_URI.
     */
    protected static final String PATH_CONTENTS = "contents";
	protected static final String PATH_CATEGORIES = "categories";
	protected static final String PATH_CALLS = "calls";
	protected static final String PATH_JOBS = "jobs";
	protected static final String PATH_OFFICES = "offices";
	protected static final String PATH_EVENTS = "events";
    protected static final String PATH_SOCIAL_MEDIA = "social_media";
	
    /**
     * Column interfaces are package-private; other code reads the names through the public classes
     * that implement them.
     */
    interface ContentsColumns{
    	String ID_CONTENT = "id_content";
    	String TITLE = "title";
    	String TAGS = "tags";
    	String NOT_NEW = "not_new";
    	String CATEGORY = "content_category";
    	String TYPE = "type";
    	String CONT_TYPE = "content_type";
    	String FEATURED = "featured";
    	String URL = "content_url";
    	String FILE_SIZE = "content_file_size";
    	String SHARE_URL = "content_share_url";
    	String THUMB = "content_thumb";
    	String DESCRIPTION = "description";
    	String CONTENT_UPDATED_AT = "content_updated_at";
    	String CREATED_AT = "created_at";
    	String UPDATED_AT = "updated_at";
    	String OFFLINE_DATE = "offline_date";
    	String OFFLINE_PATH = "offline_path";
    	String IS_MINE = "is_mine";
    }
    
    interface CategoriesColumns{
    	String ID_CATEGORY = "id_category";
    	String NAME = "name";
    	String ID_PARENT = "id_parent";
    	String PRIORITY = "priority";
    	String THUMB = "thumb";
    	String CATEGORY = "category";
    	String LEVEL = "level";
    }
    
    interface CallsColumns{
    	String METHOD = "method";
    	String TIME = "time";
    	String HASH = "hash";
    }
    
    interface JobsColumns{
    	String ID_JOB = "id_job";
    	String TITLE = "job_title";
    	String CITY = "job_city";
    	String ADDRESS = "job_address";
    	String COUNTRY = "job_country";
    	String STATE = "job_state";
    	String DESCRIPTION = "job_description";
    	String CAREER_LEVEL = "job_career_level";
    	String UNIT = "job_unit";
    	String POSTED_DATE = "job_posted_date";
    	String POSTED_URL = "job_posted_url";
    	String OFFLINE_DATE = "offline_date";
    	String COORD_LATITUDE = "job_coord_latitude";
    	String COORD_LONGITUDE = "job_coord_logngitude";
    	String IS_ACTIVE = "job_is_active";
    	String SF_ID = "job_sf_id";
    	/**
    	 * The same "is_mine" and "offline_date" names also appear in ContentsColumns, so a query
    	 * joining both tables must qualify them.
    	 */
    	String IS_MINE = "is_mine"; 	
    }
    
    interface OfficeColumns {
		String ID_OFFICE = "id_office";
		String VALVANEX_ID = "office_valvanex_id";
		String NAME = "office_name";
		String COUNTRY = "office_country";
		String CITY = "office_city";
		String STREET = "office_street";
		String SUITE = "office_suite";
		String STATE = "office_state";
		String ZIP_CODE = "office_zip_code";
		String PHONE = "office_phone";
		String FAX = "office_fax";
		String LEAD = "office_lead";
		String EMAIL = "office_email";
		String WEBSITE = "office_website";
		String COORD_LATITUDE = "office_coord_latitude";
		String COORD_LONGITUDE = "office_coord_longitude";
	}
    
    interface EventsColumns {
	    String ID_EVENT = "event_id";
	    String VALVANEX_ID = "event_valvanex_id"; 
	    String TITLE = "event_title";
	    String LOCATION = "event_location";
	    String ADDRESS = "event_address";
	    String DATE = "event_date";
	    String TIME = "event_time";
	    String OVERVIEW = "event_overview";
	    String REGISTRATION_URL = "event_registration_url";
	    String TYPE = "event_type";
	    String PRESENTERS = "event_presenters";
	    String COORD_LATITUDE = "event_coord_latitude";
	    String COORD_LONGITUDE = "event_coord_longitude";		
    } 
	
    interface SocialMediaColumns{
    	String TYPE = "type";
    	String USERNAME = "username";
    	String TIME = "time";
    	String DESCRIPTION = "description";
    	String SCREEN_NAME = "screen_name";
    	String THUMB = "thumb";
    	String CONTENT_URL = "content_url";
    }
    
    public static class Contents implements ContentsColumns, BaseColumns{
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONTENTS).build();
    	
    	public static final String NEW_FLAG = "new_flag";
    	/**
    	 * CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", used as the type of a many-row result;
    	 * CURSOR_ITEM_BASE_TYPE marks a single row.
    	 */
    	public static final String CONTENT_TYPE =
    			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.contents";
    	public static final String CONTENT_ITEM_TYPE =
    			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.protivit.contents";
    	
    	/**
    	 * Prefixing the table name gives "contents._id ASC", which stays unambiguous when a query
    	 * joins other tables that also have an _id column.
    	 */
    	public static final String DEFAULT_SORT = "contents" + "." + Contents._ID + " ASC";
    	
    	public static Uri buildIdUri(String itemId){
    		return CONTENT_URI.buildUpon().appendPath(itemId).build();
    	}
    	
    	/**
    	 * For .../contents/42 the path segments are ["contents", "42"], so index 1 gives "42"; a
    	 * URI with no segment after the table path makes get(1) throw IndexOutOfBoundsException.
    	 */
    	public static String getId(Uri uri){
    		return uri.getPathSegments().get(1);
    	}
    }
    
    public static class Categories implements CategoriesColumns, BaseColumns{
    	public static final String CONTENTS = "contents";
    	public static final String CONTENTS_COMPRESSED = "contents_compressed";
    	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();
    	public static final String CONTENT_TYPE =
    			ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.categories";
    	public static final String CONTENT_ITEM_TYPE =
    			ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.categories";
    	public static final String DEFAULT_SORT = "categories" + "." + Categories._ID + " ASC";
    	/**
    	 * Orders categories by their priority column, ascending, instead of by row id.
    	 */
    	public static final String PRIORITY_SORT = "categories" + "." + Categories.PRIORITY + " ASC";
    	public static Uri buildIdUri(String itemId){
    		return CONTENT_URI.buildUpon().appendPath(itemId).build();
    	}
    	
    	public static String getId(Uri uri){
    		return uri.getPathSegments().get(1);
    	}
    	
    	/**
    	 * Gives .../categories/contents; calling getId on this URI returns "contents", not a row
    	 * id.
    	 */
    	public static Uri buildWithContents(){
    		return CONTENT_URI.buildUpon().appendPath(CONTENTS).build();
    	}
    }
    
    /**
     * Calls rows are addressed by a hash string instead of a numeric id, through buildHashUri and
     * getHash.
     */
    public static class Calls implements CallsColumns, BaseColumns{
    	public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.calls";
    	
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.calls";
        
        public static final String DEFAULT_SORT  = "calls" + "." + Calls._ID + " ASC";
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CALLS).build();
        
        public static Uri buildHashUri(String hash){
        	return CONTENT_URI.buildUpon().appendPath(hash).build();
        }
        
        public static String getHash(Uri uri){
        	return uri.getPathSegments().get(1);
        }
    }
    
    public static class Jobs implements JobsColumns, BaseColumns{
    	public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.jobs";
    	
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.jobs";
        
        public static final String DEFAULT_SORT  = "jobs" + "." + Jobs._ID + " ASC";
        /**
         * Newest postings first, by the posted-date column.
         */
        public static final String DATE_SORT   = "jobs" + "." + JobsColumns.POSTED_DATE + " DESC";
        /**
         * Only the first column carries the table prefix: the clause is "jobs.job_country ASC,
         * job_state ASC, job_city ASC".
         */
        public static final String LOCATION_SORT  = "jobs" + "." + JobsColumns.COUNTRY + " ASC, " + JobsColumns.STATE + " ASC, " + JobsColumns.CITY + " ASC";
        public static final String TITLE_SORT  = "jobs" + "." + JobsColumns.TITLE + " ASC";
        public static final String TYPE_SORT  = "jobs" + "." + JobsColumns.CAREER_LEVEL + " ASC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_JOBS).build();
        
        public static Uri buildHashUri(String hash){
        	return CONTENT_URI.buildUpon().appendPath(hash).build();
        }
        
        public static String getHash(Uri uri){
        	return uri.getPathSegments().get(1);
        }
    }   
    
    public static class Offices implements OfficeColumns, BaseColumns{
    	public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.offices";
    	
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.offices";
        
        /**
         * Unlike most sorts here, these column names carry no table prefix.
         */
        public static final String DEFAULT_SORT  = OfficeColumns.COUNTRY + " ASC, " + OfficeColumns.CITY + " ASC";
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_OFFICES).build();
        
        public static Uri buildHashUri(String hash){
        	return CONTENT_URI.buildUpon().appendPath(hash).build();
        }
        
        public static String getHash(Uri uri){
        	return uri.getPathSegments().get(1);
        }
    }   
    
    public static class Events implements EventsColumns, BaseColumns {
    	public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.events";
    	
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.events";
        
        /**
         * Same ordering as DATE_SORT but without the "events." prefix.
         */
        public static final String DEFAULT_SORT  = "event_date DESC";
        public static final String DATE_SORT   = "events" + "." + EventsColumns.DATE + " DESC";
        public static final String LOCATION_SORT = "events" + "." + EventsColumns.LOCATION + " ASC, " + EventsColumns.ADDRESS + " ASC" ;
        public static final String TITLE_SORT = "events" + "." + EventsColumns.TITLE + " ASC";
        public static final String TYPE_SORT = "events" + "." + EventsColumns.TYPE + " ASC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENTS).build();       
        
        /**
         * Events has no URI-building helper; this still reads the segment after "events".
         */
        public static String getId(Uri uri){
        	return uri.getPathSegments().get(1);
        }
    }
    
    /**
     * Only the collection URI is defined for this table, with no helpers for single rows.
     */
    public static class SocialMedia implements SocialMediaColumns, BaseColumns{
    	public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.valvanex.social_media";
    	
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.valvanex.social_media";
        
        public static final String DEFAULT_SORT  = "time DESC";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SOCIAL_MEDIA).build();
    }
}
