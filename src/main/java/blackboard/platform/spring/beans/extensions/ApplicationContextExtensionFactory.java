/*
 * Resolves an extension to the Spring bean named by its "bean" property. The global bean factory
 * is used whenever it exists. Otherwise a context is built from the extension's XML file or Java
 * config class, kept in the instance field and reused by later calls. The kept context is only
 * consulted while the global factory is absent.
 */
package blackboard.platform.spring.beans.extensions;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.spring.beans.BeanFactoryUtil;
import blackboard.util.StringUtil;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ApplicationContextExtensionFactory implements ExtensionFactory<Object> {

    /**
     * Only set when there is no global bean factory; built by the first such call and reused by the
     * later ones.
     */
    private ConfigurableApplicationContext _context;

    public Object newInstance(Extension extension) throws Exception {
        String bean = extension.getProperties()
                               .getProperty("bean");
        // A missing "bean" property fails before any factory lookup, so no context is built for
        // it.
        if (bean == null) {
            throw new IllegalStateException("No bean name defined for the extension.");
        }

        BeanFactory applicationContext = BeanFactoryUtil.getGlobalBeanFactory();
        if (applicationContext == null && _context != null) {
            applicationContext = _context;
        }
        else if (applicationContext == null) {
            //No global bean factory, so build a context from the extension's configuration.
            String applicationContextXmlFile = extension.getProperties()
                                                        .getProperty("applicationContext");
            String contextConfigLocation = extension.getProperties()
                                                    .getProperty("contextConfigLocation");
            if (StringUtil.isEmpty(applicationContextXmlFile) && StringUtil.isEmpty(contextConfigLocation)) {
                throw new IllegalStateException("No Java config or Application Context defined for this factory");
            }

            // When both properties are set the XML file is used, and the Java config class name is
            // ignored.
            if (StringUtil.notEmpty(applicationContextXmlFile)) {
                _context = new ClassPathXmlApplicationContext(applicationContextXmlFile);
            }
            else {
                // An unknown class name throws ClassNotFoundException, which propagates because
                // the method declares Exception, and _context stays unset so the next call tries
                // again.
                _context = new AnnotationConfigApplicationContext(Class.forName(contextConfigLocation));
            }
            applicationContext = _context;
        }
        // getBean throws when no bean has that name, so the caller gets an exception rather than
        // null.
        return applicationContext.getBean(bean);
    }
}
