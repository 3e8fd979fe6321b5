/*
 * Binds the properties under tag-max-percent into the maximum share of results for level-one and
 * level-two topic tags, one nested Item per level whose percent is set from configuration.
 */
package cn.com.pc.recommend.starter.es.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 一级、二级主题标签在结果中的最大占比, percent 为小数, 如 0.15
 */
@Configuration
@ConfigurationProperties(prefix = "tag-max-percent")
public class TagMaxPercentConfig {

    /**
     * There is no setter, so binding relies on this eager instance; a level left unconfigured
     * keeps a percent of 0.0.
     */
    private Item levelOne = new Item();

    private Item levelTwo = new Item();

    public Item getLevelOne() {
        return levelOne;
    }

    public Item getLevelTwo() {
        return levelTwo;
    }

    public static class Item {

        private double percent;

        public double getPercent() {
            return percent;
        }

        public void setPercent(double percent) {
            this.percent = percent;
        }
    }
}
