/*
 * Parses a name string around its last colon: the text before it becomes the value, and the text
 * after it is split on commas into key=value properties. Each piece must split into exactly two
 * parts on "=" to be kept. The domain is fixed at "sofa", and equality and hashing stay
 * identity-based.
 */
package com.alipay.sofa.service.model.drm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @description 运行时资源属性结构体
 */
public class ObjectValue implements Serializable {

    /** 序列化版本号 */
    private static final long        serialVersionUID = -3577592618366972123L;

    /** distributedResource_name，用于标识分布式资源命名空间 */
    private String                   domain           = "sofa";

    /** 实体对象的属性列表 */
    private HashMap<String, String>  propertiesMap;

    /** 需要注册的实体对象的属性值 */
    private String                   value;

    /**
     * 构造函数
     */
    public ObjectValue(String name) throws Exception {
        // The map must exist before parsing, because `constructProperties` writes into it.
        propertiesMap = new HashMap<String, String>();
        constructProperties(name);
    }

    /**
     * 利用Objectname构造实体对象的属性列表
     */
    private synchronized void constructProperties(String name) throws Exception {
        //溯源到最后一个':'，其前面的是value，后面的是property
        int lastIndexOfColon = StringUtils.lastIndexOf(name, ":");
        // A name with no colon, or a null name (for which commons-lang returns -1), throws an
        // Exception.
        if (lastIndexOfColon >= 0) {
            // For "a:b:k=v,x" the value is "a:b" and the properties are {k=v}, because "x" splits
            // into only one part.
            String value = StringUtils.substring(name, 0, lastIndexOfColon);
            setValue(value);
            //取得所有的propertyString
            String propertiesString = StringUtils.substring(name, lastIndexOfColon + 1);
            //property的分隔符
            String[] propertiesArray = propertiesString.split(",");
            for (String keyValueString : propertiesArray) {
                String[] keyValuePair = keyValueString.split("=");
                // Pieces such as "k=v=w" or "k=" are dropped, since `split` removes trailing empty
                // strings and leaves one or three parts. When a key repeats, the later pair wins.
                if (keyValuePair.length == 2) {
                	propertiesMap.put(keyValuePair[0], keyValuePair[1]);
                } 
            }
        } else {
            throw (new Exception("值不合法，不予构建ObjectValue"));
        }
    }

    /**
     * 获取对应的实体属性
     */
    public String getValue() {
        return value;
    }

    /**
     * 设置实体属性的名称，重复设置时后者覆盖前者
     */
    public String setValue(String value) {
        this.value = value;
        return value;
    }

    /**
     * 获取命名空间
     */
    public String getDomain() {
        return domain;
    }

    /**
     * 判重，沿用Object的判等
     */
    @Override
    public boolean equals(Object object) {
        // Two instances parsed from the same string are still unequal.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
    /**
     * 获取特定的key的value
     */
    public String getKeyProperty(String key){
    	return this.propertiesMap.get(key);
    }
    
    /**
     * 只返回拷贝出来的内容
     */
    public Map<String,String> getKeyPropertyList(){
    	// A copy is returned, so callers cannot change the parsed properties.
    	return new HashMap<String, String>(this.propertiesMap);
    }

}
