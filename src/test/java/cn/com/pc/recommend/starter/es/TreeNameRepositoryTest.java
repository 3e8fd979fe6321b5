/*
 * Tests the tag repository against a one-node Elasticsearch started in-process before all tests
 * and torn down after them. The index is deleted after each test, so each test starts without tag
 * documents and the empty-index test stays independent of test order.
 */
package cn.com.pc.recommend.starter.es;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.pc.recommend.starter.es.repository.TreeNameRepository;

import java.util.List;
import java.util.Map;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The client address must reach the node built by the runner below.
 */
@SpringBootTest(properties = "spring.elasticsearch.uris=http://localhost:9201")
class TreeNameRepositoryTest {

    private static final ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();

    @Autowired
    private TreeNameRepository treeNameRepository;

    @BeforeAll
    static void startElasticsearch() {
        runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1));
        // Waits for yellow health so the first insert or query does not hit a cluster that is
        // still starting.
        runner.ensureYellow();
    }

    @AfterAll
    static void stopElasticsearch() throws Exception {
        runner.close();
        // Data directories are removed only after the node has closed.
        runner.clean();
    }

    @AfterEach
    void deleteTags() {
        if (runner.indexExists("pcp_tags")) {
            runner.deleteIndex("pcp_tags");
        }
    }

    @Test
    void getTreeNameCacheReadsTagIdsOfEachLevel() {
        runner.insert("pcp_tags", "1", "{\"id\": 101, \"treeName\": \"主题一级\"}");
        runner.insert("pcp_tags", "2", "{\"id\": 201, \"treeName\": \"主题二级\"}");
        runner.insert("pcp_tags", "3", "{\"id\": 202, \"treeName\": \"主题二级\"}");
        // A tree name outside the two topic levels must not show up in the cache.
        runner.insert("pcp_tags", "4", "{\"id\": 301, \"treeName\": \"其他\"}");
        // Without a refresh the inserted documents are not yet searchable.
        runner.refresh();

        Map<String, List<String>> treeNameCache = treeNameRepository.getTreeNameCache();

        assertThat(treeNameCache).containsOnlyKeys("LevelOne", "LevelTwo");
        assertThat(treeNameCache.get("LevelOne")).containsExactly("101");
        assertThat(treeNameCache.get("LevelTwo")).containsExactlyInAnyOrder("201", "202");
    }

    @Test
    void getTreeNameCapsEachTagAndLevelTwoWins() {
        // application.properties: level one 0.15, level two 0.1
        Map<String, List<String>> treeNameCache = Map.of("LevelOne", List.of("101", "102"), "LevelTwo", List.of("102", "201"));

        // With 10 results, level one gives 10 × 0.15 = 1.5, expected as 2, and level two gives 10
        // × 0.1 = 1; tag 102 sits in both levels and ends with 1, so the level-two cap replaces
        // the level-one one.
        assertThat(treeNameRepository.getTreeName(treeNameCache, 10)).isEqualTo(Map.of("101", 2, "102", 1, "201", 1));
    }

    @Test
    void getTreeNameCacheIsEmptyWithoutTagIndex() {
        assertThat(treeNameRepository.getTreeNameCache()).isEmpty();
    }

    @Test
    void getTreeNameCacheIsEmptyWhenElasticsearchIsUnreachable() {
        // A separate context on an unreachable port checks that a failed lookup yields an empty
        // map instead of an exception.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--spring.elasticsearch.uris=http://localhost:1")) {
            assertThat(context.getBean(TreeNameRepository.class).getTreeNameCache()).isEmpty();
        }
    }
}
