/*
 * Renders a stream entry from three fixed strings given at construction, ignoring the entry passed
 * to each method.
 */
package com.almworks.jira.structure.streams;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;

class SimpleRenderer implements StreamsEntry.Renderer {
	private final String myTitle;
	private final String mySummary;
	private final String myContent;

	public SimpleRenderer(String title, String summary, String content) {
		myTitle = title;
		mySummary = summary;
		myContent = content;
	}

	@Override
	public Html renderTitleAsHtml(StreamsEntry streamsEntry) {
		return new Html(myTitle);
	}

	@Override
	public Option<Html> renderSummaryAsHtml(StreamsEntry streamsEntry) {
		return option(mySummary);
	}

	@Override
	public Option<Html> renderContentAsHtml(StreamsEntry streamsEntry) {
		return option(myContent);
	}

	private static Option<Html> option(String html) {
		// A null string gives an empty option, and any other string is wrapped as HTML as it
		// stands.
		return Option.option(html).map(Html.html());
	}
}
