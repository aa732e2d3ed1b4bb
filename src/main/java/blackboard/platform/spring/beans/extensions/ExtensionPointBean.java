package blackboard.platform.spring.beans.extensions;

/**
 * A "virtual" bean representing an extension point. By including the extension
 * point definition into a bean, we can dynamically add/remove extension points
 * from the applicationContext, without having to hard code them into the manifest.
 *
 */
public class ExtensionPointBean {
    private String _className;
    private String _module;

    public String getClassName() {
        return _className;
    }

    public void setClassName(String className) {
        this._className = className;
    }

    /**
     * Loads through this class's own loader, so the named class must be visible to it; throws
     * ClassNotFoundException otherwise.
     */
    public Class<?> getExtensionPointClass() throws ClassNotFoundException {
        return getClass().getClassLoader()
                         .loadClass(getClassName());
    }

    public String getModule() {
        return _module;
    }

    public void setModule(String module) {
        this._module = module;
    }

}
