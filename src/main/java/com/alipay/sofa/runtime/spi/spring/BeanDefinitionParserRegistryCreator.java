package com.alipay.sofa.runtime.spi.spring;

/**
 * Creates the XML element parser registry of an application. The container hands in the creator.
 */
public interface BeanDefinitionParserRegistryCreator {

    BeanDefinitionParserRegistry createBeanDefinitionParserRegistry(String appName);

    class BeanDefinitionParserRegistryCreatorProducer {

        private static volatile BeanDefinitionParserRegistryCreator creator;

        public static BeanDefinitionParserRegistryCreator getBeanDefinitionParserRegistryCreator() {
            return creator;
        }

        public static void setBeanDefinitionParserRegistryCreator(BeanDefinitionParserRegistryCreator beanDefinitionParserRegistryCreator) {
            creator = beanDefinitionParserRegistryCreator;
        }
    }
}
