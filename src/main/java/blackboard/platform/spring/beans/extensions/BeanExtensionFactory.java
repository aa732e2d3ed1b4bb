package blackboard.platform.spring.beans.extensions;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.beans.BeanFactoryUtil;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Implementation of the extension factory that will return the object that is listed
 * with the "bean" key in the extension's properties.
 *
 */
public class BeanExtensionFactory implements ExtensionFactory<Object> {
    /**
     * Returns null instead of throwing when the global factory is absent or no bean has the name;
     * other getBean failures still propagate.
     */
    public Object newInstance(Extension extension) throws Exception {
        BeanFactory beanFactory = BeanFactoryUtil.getGlobalBeanFactory();
        if (null != beanFactory) {
            // Set the bean name to be the bean name passed in or the
            // module identifier, if not specified.
            String beanName = extension.getProperties()
                                       .getProperty("bean");
            // The fallback applies only when the property is absent, not when it is empty.
            if (null == beanName) {
                beanName = extension.getModuleIdentifier();
            }
            try {
                return beanFactory.getBean(beanName);
            }
            catch (NoSuchBeanDefinitionException e) {
                // Logged as a warning only; control then falls through to return null.
                LogServiceFactory.getInstance()
                                 .logWarning("Error getting newInstance of bean", e);
            }
        }
        else {
            LogServiceFactory.getInstance()
                             .logError("BeanFactory is null for extension "
                                       + extension.getUniqueIdentifier());
        }
        return null;
    }
}
