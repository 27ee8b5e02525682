/*
 * Immutable record of one project's update: its id, title, count of new episodes and category.
 * Instances are built either directly or from a JSON object by valueOf.
 */
package com.elnelor.sync;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectUpdate {

	private final int id;
	private final int categoryId;
	private final int updatesCount;
	private final String title;
	
	public ProjectUpdate(int id, String title, int updatesCount, int categoryId) {
		this.id = id;
		this.title = title;
		this.updatesCount = updatesCount;
		this.categoryId = categoryId;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}

	public int getUpdatesCount() {
		return updatesCount;
	}

	public int getCategoryId() {
		return categoryId;
	}
	
	/**
	 * Reads the "id", "title", "new_episodes" and "category_id" keys. If any key is missing or has
	 * the wrong type, the getter throws, the error is logged and the method returns null, so
	 * callers must check for null.
	 */
	public static ProjectUpdate valueOf(JSONObject projectJson) {
		try {
			int projectId = projectJson.getInt("id");
			String title = projectJson.getString("title");
			int updatesCount = projectJson.getInt("new_episodes");
			int categoryId = projectJson.getInt("category_id");
			
			return new ProjectUpdate(projectId, title, updatesCount, categoryId);
		} catch (JSONException e) {
			Log.e("ProjectUpdate", "Error parsing JSON project update object " + e);
		}
		
		return null;
	}
}
