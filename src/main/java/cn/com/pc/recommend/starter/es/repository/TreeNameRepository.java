/*
 * Loads theme tag ids from the Elasticsearch index pcp_tags and turns them into per-tag limits.
 * getTreeNameCache sends one multi-search with two term queries on treeName.keyword, one per
 * level, and groups the returned ids under the keys LevelOne and LevelTwo. getTreeName takes a map
 * of that shape and gives each tag id a cap derived from the level's configured percent and the
 * requested result count.
 */
package cn.com.pc.recommend.starter.es.repository;

import cn.com.pc.recommend.starter.es.config.TagMaxPercentConfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TreeNameRepository {

    private static final Logger log = LoggerFactory.getLogger(TreeNameRepository.class);

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private TagMaxPercentConfig tagMaxPercentConfig;

    /**
     * Each tag id maps to ceil(percent * resultNum) for its level; for example a percent of 0.25
     * with resultNum 10 gives ceil(2.5) = 3.
     */
    public Map<String, Integer> getTreeName(Map<String, List<String>> treeNameCache, int resultNum) {
        Map<String, Integer> result = Maps.newHashMap();
        TagMaxPercentConfig.Item levelOne = tagMaxPercentConfig.getLevelOne();
        // A missing level key falls back to an empty list, so that level adds no entries.
        treeNameCache.getOrDefault("LevelOne", Lists.newArrayList()).forEach(tagId -> result.put(tagId, (int) Math.ceil(levelOne.getPercent() * resultNum)));
        TagMaxPercentConfig.Item levelTwo = tagMaxPercentConfig.getLevelTwo();
        // LevelTwo is written after LevelOne, so an id present in both lists keeps the LevelTwo
        // cap.
        treeNameCache.getOrDefault("LevelTwo", Lists.newArrayList()).forEach(tagId -> result.put(tagId, (int) Math.ceil(levelTwo.getPercent() * resultNum)));
        return result;
    }

    /**
     * 获取一级、二级主题标签
     * 映射关系 LevelOne: [ ] LevelTwo: [ ]
     */
    public Map<String, List<String>> getTreeNameCache() {
        log.warn("重新读取一级二级主题标签");
        Map<String, List<String>> map = new HashMap<>();

        // If the call throws IOException, msearch stays null and an empty map is returned.
        MultiSearchResponse msearch = null;
        try {
            msearch = restHighLevelClient.msearch(createMultiSearchRequest(), RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.info("{}", e.toString());
        }
        if (null != msearch) {
            // Responses come back in request order, so index 0 answers the first query built in
            // createMultiSearchRequest (LevelOne) and index 1 the second (LevelTwo).
            for (int i = 0; i < 2; i++) {
                MultiSearchResponse.Item item = msearch.getResponses()[i];
                // An item whose sub-search failed has no response; its key is then left out of the
                // map, which getTreeName treats as an empty list.
                if (null != item.getResponse()) {
                    List<String> tagids = Lists.newArrayList();
                    SearchResponse searchResponse = item.getResponse();
                    for (SearchHit hit : searchResponse.getHits()) {
                        Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                        // If a hit has no id field, id is null and String.valueOf stores the text
                        // "null".
                        Integer id = (Integer) sourceAsMap.get("id");
                        switch (i) {
                            case 0:
                                tagids.add(String.valueOf(id));
                                break;
                            case 1:
                                tagids.add(String.valueOf(id));
                                break;
                            default:
                        }
                    }
                    switch (i) {
                        case 0:
                            map.put("LevelOne", tagids);
                            break;
                        case 1:
                            map.put("LevelTwo", tagids);
                            break;
                        default:
                    }
                }
            }
        }
        return map;
    }

    /**
     * Both searches share the index and differ only in the treeName term; their order must match
     * the index-to-key mapping in getTreeNameCache.
     */
    private MultiSearchRequest createMultiSearchRequest() {
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        SearchRequest searchRequest = new SearchRequest("pcp_tags");
        SearchSourceBuilder source = searchRequest.source();
        QueryBuilder query = QueryBuilders.termsQuery("treeName.keyword", "主题一级");
        source.query(query);
        // Only the id field is fetched from each hit's source.
        source.fetchSource(new String[]{"id"}, null);
        // At most 1000 hits per level are returned; any tags beyond that are not read.
        source.size(1000);
        multiSearchRequest.add(searchRequest);
        SearchRequest searchRequest2 = new SearchRequest("pcp_tags");
        SearchSourceBuilder source2 = searchRequest2.source();
        QueryBuilder query2 = QueryBuilders.termsQuery("treeName.keyword", "主题二级");
        source2.query(query2);
        source2.fetchSource(new String[]{"id"}, null);
        source2.size(1000);
        multiSearchRequest.add(searchRequest2);
        return multiSearchRequest;
    }
}
