/*
 * Wraps a SolrJ QueryResponse. The constructor binds the returned documents to beans of the given
 * class and stores the page size. The other getters read header, facets, ranges, pivots, stats and
 * facet queries directly from the response. getTotalHits reads numFound, and getPageCount divides
 * that by the page size. JsonIgnore on the response field also hides getQueryResponse from
 * Jackson, while the other getters are still serialized.
 */
package io.toro.integrate.core.solr.model.search;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.solr.util.SolrUtils;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.common.util.NamedList;

public class SearchResult<T> {
	private List<T> results;
	
	@JsonIgnore
	private QueryResponse queryResponse;
	
	private Integer rows;
	
	public SearchResult(Class<T> documents, QueryResponse queryResponse, Integer rows) {
		this.queryResponse = queryResponse;
		// getBeans binds every returned document to T through SolrJ field mapping when the result
		// is built.
		this.results = queryResponse.getBeans(documents);
		// A null page size is stored as 0.
		this.rows = rows == null ? 0:rows;
	}

	public NamedList getResponseHeader(){
		return queryResponse.getResponseHeader();
	}

	public List<FacetField> getFacetFields(){
		return queryResponse.getFacetFields();
	}

	public List<RangeFacet> getFacetRanges() {
		return queryResponse.getFacetRanges();
	}

	public Map<String, FieldStatsInfo> getStats(){
		return queryResponse.getFieldStatsInfo();
	}

	public NamedList<List<PivotField>> getFacetPivot(){
		return queryResponse.getFacetPivot();
	}

	public List<T> getResults() {
		return results;
	}
	
	public long getTotalHits() {
		// A null response or a null document list counts as zero hits.
		return queryResponse == null || queryResponse.getResults() == null ? 0 : queryResponse.getResults().getNumFound();
	}

	public QueryResponse getQueryResponse() {
		return queryResponse;
	}

	@Override
	public String toString() {
		return "SearchResult{" +
				"documents=" + results +
				", facetFields=" + getFacetFields() +
				", queryResponse=" + this.queryResponse +
				'}';
	}

	public Integer getFacetQueryCount(String key){
	    // Returns null when the response has no facet queries, or when the key is not among them.
	    return queryResponse.getFacetQuery() == null ? null : queryResponse.getFacetQuery().get(key);
    }

	public Map<String, Integer> getFacetQuery(){
	    return queryResponse.getFacetQuery();
    }
	
	public FacetField getFacet(String name) {
		// Null or empty names, or a result without facet fields, return null without scanning.
		if(StringMethods.isEmpty(name) || queryResponse.getFacetFields() == null) return null;
		for(FacetField facet : queryResponse.getFacetFields()){
			if (name.equals(facet.getName())) return facet;
		}		
		return null;
	}

	public RangeFacet getFacetRange(String name){
		List<RangeFacet> rangeFacets = getFacetRanges();
		return SolrUtils.findRangeFacet(rangeFacets, name);
	}

	public int getPageCount() {
		// For example, 45 hits and 10 rows give ceil(4.5) = 5. With 0 rows, 0 hits give NaN, which
		// casts to 0, and any positive count gives Infinity, which casts to Integer.MAX_VALUE.
		return (int) Math.ceil(this.getTotalHits() / (double) this.rows);
	}
}
