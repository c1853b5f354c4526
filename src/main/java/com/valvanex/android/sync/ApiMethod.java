/*
 * Lists the remote calls the sync code makes; each constant's description is the method name
 * passed to parseCall and so stored in the Calls table.
 */
package com.valvanex.android.sync;

public enum ApiMethod {
	
	GET_ALL_CONTENTS("get_all_content"),
	GET_ALL_TAGS("get_tags"),
	GET_JOBS("get_jobs"),
	GET_OFFICES("get_offices"),
	GET_LINKEDIN_FEED("get_linkedin"),
	GET_TWITTER_FEED("get_tweets"),
	GET_EVENTS("get_events");
	
	ApiMethod(String desc) {
		this.description = desc;
	}
	
	private String description;
	
	public String getDescription() {
		return description;
	}

}
