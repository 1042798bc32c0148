/*
 * Holds the tracker search parameters that SolrTrackerSearch turns into a Solr query. It keeps ten
 * filter arrays, an optional start and end date, free text and paging. The constructor replaces
 * missing or invalid paging with defaults. The getters expose the filters as an array whose order
 * matches getFilterFields, and the dates as Solr range bounds.
 */
package io.toro.integrate.tracker.web.model;

import io.toro.integrate.core.solr.util.SolrUtils;

import java.util.Date;

/**
 * What to search the tracker for: each array a filter (any of its values), a date range on the
 * time received, free text, and the page.
 */
public class SearchModel {

    /**
     * Each filter array is stored as passed in and may be null or empty. The search skips such a
     * filter rather than matching nothing.
     */
    private final String[] internalId;
    private final String[] externalId;
    private final String[] documentTypeId;
    private final String[] stateName;
    private final Date startDate;
    private final Date endDate;
    private final String[] senderId;
    private final String[] receiverId;
    private final String searchQuery;
    private final String[] userName;
    private final int pageSize;
    private final int page;
    private final String[] year;
    private final String[] month;
    private final String[] day;

    public SearchModel(String[] internalId, String[] externalId, String[] documentTypeId, String[] stateName, Date startDate,
            Date endDate, String[] senderId, String[] receiverId, String searchQuery, String[] userName, Integer pageSize,
            Integer page, String[] year, String[] month, String[] day) {
        this.internalId = internalId;
        this.externalId = externalId;
        this.documentTypeId = documentTypeId;
        this.stateName = stateName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.searchQuery = searchQuery;
        this.userName = userName;
        // A null, zero or negative page size becomes 10, so the search always asks for at least
        // one row.
        this.pageSize = pageSize == null || pageSize < 1 ? 10 : pageSize;
        // A null or non-positive page becomes 1. This keeps the row offset computed in the search
        // at zero or above.
        this.page = page == null || page < 1 ? 1 : page;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** @return the filters: the field names with the values that they may have */
    public String[][] getFilters() {
        // The order here must match getFilterFields position by position. Adding a filter means
        // adding it at the same index in both methods.
        return new String[][] {internalId, externalId, documentTypeId, stateName, senderId, receiverId, userName, year, month, day};
    }

    public static String[] getFilterFields() {
        return new String[] {"internalId", "externalId", "documentTypeId", "stateName", "senderId", "receiverId", "userName",
            "year", "month", "day"};
    }

    public String getStartDateString() {
        // A null date becomes "*", the open bound of a Solr range. Otherwise the date is formatted
        // in UTC for the timeReceived range.
        return startDate == null ? "*" : SolrUtils.formatDateToUTC(startDate);
    }

    public String getEndDateString() {
        return endDate == null ? "*" : SolrUtils.formatDateToUTC(endDate);
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPage() {
        return page;
    }
}
