package blackboard.platform.spring.beans.extensions;

/**
 * A bean that represents a pairing for a specific extension point. By including the
 * implementation into a bean, we can dynamically add/remove extensions from the
 * applicationContext without having to hard code them into the manifest.
 *
 */
public class ExtensionBean {
    /**
     * These match the property names behind the setters below, so they can be used to set the
     * fields by name.
     */
    public static final String EXTENSION_POINT_PROPERTY = "extensionPoint";
    public static final String MODULE_PROPERTY = "module";
    public static final String BEAN_REF_PROPERTY = "beanRef";

    private String _extensionPoint;
    private String _module;
    private String _beanRef;

    public String getExtensionPoint() {
        return _extensionPoint;
    }

    public void setExtensionPoint(String extensionPoint) {
        _extensionPoint = extensionPoint;
    }

    public String getModule() {
        return _module;
    }

    public void setModule(String module) {
        _module = module;
    }

    public String getBeanRef() {
        return _beanRef;
    }

    public void setBeanRef(String beanRef) {
        _beanRef = beanRef;
    }

}
