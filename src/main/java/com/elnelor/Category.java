/*
 * Holds one category's identity and the projects loaded into it, looked up and replaced by project
 * id, so put never stores two projects under one id.
 */
package com.elnelor;

import java.util.ArrayList;

/**
 * Категория с проектами, загруженными для неё.
 */
public class Category {
	public final int id;
	public final String name;
	public final String title;
	/** The list adapters show; put changes it in place. */
	public final ArrayList<Project> projects = new ArrayList<Project>(0);

	public Category(int id, String name, String title) {
		this.id = id;
		this.name = name;
		this.title = title;
	}

	public Project get(final int projectId) {
		for (Project p : projects) {
			if (p.id == projectId) return p;
		}
		return null;
	}

	/** A project already held under the same id is replaced. */
	public void put(final Project project) {
		final Project old = get(project.id);
		if (old != null) {
			// Replacing at the old index keeps the list order, so adapters showing the list see
			// the new project where the old one was.
			projects.set(projects.indexOf(old), project);
		} else {
			projects.add(project);
		}
	}
}
