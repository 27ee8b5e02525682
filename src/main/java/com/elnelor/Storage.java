/*
 * Holds the app's in-memory catalogue as one process-wide instance, created by the static
 * initializer. The category list is fixed at four entries with ids 0 to 3 and the names popular,
 * shows, serials and programmes. Lookups go by id or by name, and the put methods add projects and
 * movies into those categories.
 */
package com.elnelor;

import java.util.ArrayList;
import java.util.Iterator;

public class Storage {
	
	static private Storage instance;

	
	private ArrayList<Category> categories;
	
	private Storage() {
		this.clear();
	}
	
	static {
		instance = new Storage();
	}
	
	static public Storage getInstance() {
		return instance;
	}
	
	private void clear() {
		this.categories = new ArrayList<Category>();
		categories.add(new Category(0,       "popular", "Популярное"));
		categories.add(new Category(1,         "shows", "Шоу"));
		categories.add(new Category(2,       "serials", "Сериалы"));
		categories.add(new Category(3, "programmes", "Программы"));
	}

	/**
	 * Linear search that returns null when no category has the id, so getProjects, getMovies, get
	 * and put throw NullPointerException for any id outside 0 to 3.
	 */
	public Category find(final int categoryId) {
		for (Category c : categories) {
			if (c.id == categoryId) return c;
		}
		
		return null;
	}
	
	/**
	 * Matches on name, not id, despite the parameter name; returns null when no category matches.
	 */
	public Category find(final String categoryId) {
		for (Category c : categories) {
			if (c.name.equals(categoryId)) return c;
		}
		
		return null;
	}
	
	public ArrayList<Project> getProjects(final int categoryId) {
		return find(categoryId).projects;
	}
	
	public ArrayList<Movie> getMovies(final int categoryId, final int projectId) {
		return find(categoryId).get(projectId).movies;
	}
	
	public Project get(final int categoryId, final int projectId) {
		return find(categoryId).get(projectId);
	}
	
	public void put(final int categoryId, final ArrayList<Project> projects) {
		final Category c = find(categoryId);
		for (Project p : projects) {
			c.put(p);
		}
	}	
	
	/**
	 * Appends to the project's existing movie list in place, so passing the same movies twice
	 * stores them twice.
	 */
	public void put(final int categoryId, final int projectId, final ArrayList<Movie> movies) {
		final ArrayList<Movie> oldMovies = getMovies(categoryId, projectId);
		oldMovies.addAll(movies);
	}
	
}
