/*
 * Stand-in for the Facebook SDK's com.facebook.share.model.GameRequestContent: the message of a
 * game request and which friends may receive it (by filter, or the suggested ids).
 */
package com.facebook.share.model;

import java.util.ArrayList;

public final class GameRequestContent {
	/** Which friends the dialog offers; without a filter, all of them. */
	public enum Filters {
		/** only friends who do not use the app */
		APP_NON_USERS
	}

	private final String message;
	private final Filters filters;
	private final ArrayList<String> suggestions;

	private GameRequestContent(Builder builder) {
		message = builder.message;
		filters = builder.filters;
		suggestions = builder.suggestions;
	}

	public String getMessage() {
		return message;
	}

	public Filters getFilters() {
		return filters;
	}

	/** The friends offered instead of a filter's, or null. */
	public ArrayList<String> getSuggestions() {
		return suggestions;
	}

	public static final class Builder {
		private String message;
		private Filters filters;
		private ArrayList<String> suggestions;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setFilters(Filters filters) {
			this.filters = filters;
			return this;
		}

		public Builder setSuggestions(ArrayList<String> suggestions) {
			this.suggestions = suggestions;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
