/*
 * Starts the application, prints the cached tag ids of each topic level, then prints the per-tag
 * caps computed from that cache for the result count given as the first program argument.
 */
package cn.com.pc.recommend.starter.es;

import cn.com.pc.recommend.starter.es.repository.TreeNameRepository;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例: 读取一级、二级主题标签, 再按第一个参数的结果数算出每个标签的上限
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Try-with-resources closes the context after printing, so the program exits rather than
        // keeping Elasticsearch clients alive.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            TreeNameRepository treeNameRepository = context.getBean(TreeNameRepository.class);
            Map<String, List<String>> treeNameCache = treeNameRepository.getTreeNameCache();
            System.out.println(treeNameCache);
            // args[0] must be present and an integer; otherwise this throws before anything is
            // printed.
            System.out.println(treeNameRepository.getTreeName(treeNameCache, Integer.parseInt(args[0])));
        }
    }
}
