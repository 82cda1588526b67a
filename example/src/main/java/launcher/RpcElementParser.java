/*
 * Turns a service or reference element into a bean definition for RpcServiceBean or
 * RpcReferenceBean, chosen by the tag this parser was made for, and registers it in the reader's
 * registry. The element's attributes and its first child become property values; the binding
 * itself happens when Spring initializes the bean.
 */
package launcher;

import com.alipay.sofa.runtime.spi.spring.TagNameSupport;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * The container's part: parses a service element (ref, interface, unique-id) or a reference
 * element (id, interface, unique-id) with its binding element (e.g. binding.tr) into a bean that
 * publishes the service or is the reference's proxy.
 */
public class RpcElementParser implements BeanDefinitionParser, TagNameSupport {

    public static final String SERVICE   = "service";

    public static final String REFERENCE = "reference";

    private final String       tagName;

    private final String       appName;

    public RpcElementParser(String tagName, String appName) {
        this.tagName = tagName;
        this.appName = appName;
    }

    @Override
    public String supportTagName() {
        return tagName;
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        // Any tag other than "service" yields a reference bean.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder
            .genericBeanDefinition(SERVICE.equals(tagName) ? RpcServiceBean.class : RpcReferenceBean.class);
        builder.addPropertyValue("appName", appName);
        builder.addPropertyValue("interfaceName", element.getAttribute("interface"));
        // A missing attribute reads as an empty string, not null, which RpcServiceBean relies on
        // when it names its component.
        builder.addPropertyValue("uniqueId", element.getAttribute("unique-id"));
        // The first child element is taken as the binding; an element without children fails here
        // with an index error.
        builder.addPropertyValue("bindingElement", DomUtils.getChildElements(element).get(0));
        if (SERVICE.equals(tagName)) {
            // A runtime reference to the bean named by ref, so that bean is created before the
            // service bean publishes it.
            builder.addPropertyReference("target", element.getAttribute("ref"));
        }
        AbstractBeanDefinition definition = builder.getBeanDefinition();
        String id = element.getAttribute("id");
        // With no id attribute the reader generates a name from the definition.
        if (id.isEmpty()) {
            id = parserContext.getReaderContext().generateBeanName(definition);
        }
        parserContext.getRegistry().registerBeanDefinition(id, definition);
        return definition;
    }
}
