/*
 * SolrQuery subclass that exposes the two parent constructors and adds only an empty method.
 */
package io.toro.integrate.core.solr.model.search;

import org.apache.solr.client.solrj.SolrQuery;

public class ESBSolrQuery extends SolrQuery {
  public ESBSolrQuery() {
    super();
  }
  
  public ESBSolrQuery(String query) {
    super(query);
  }
  
  public void nop() {};
 
}
