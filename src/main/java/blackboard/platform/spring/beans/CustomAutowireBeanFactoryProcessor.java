/*
 * Hooks Blackboard-specific behaviour into a Spring container. As a bean factory post-processor it
 * installs CustomAutowireCandidateResolver, and when Spring hands it the bean factory it stores it
 * in a static field that BeanFactoryUtil reads. On a context refresh it registers beans that are
 * BbTimerTask types annotated with TimerTask. On that refresh it also scans bean definitions for
 * extensions and extension points, wraps them in an extension source and adds it to the extension
 * source manager, but only while no source is held. On context close it unregisters the recorded
 * tasks and removes that source, so a later refresh builds a fresh one.
 */
package blackboard.platform.spring.beans;

import blackboard.base.IFactory;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionPointTemplate;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionSourceManager;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.SimpleExtensionSource;
import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.beans.annotations.Extension;
import blackboard.platform.spring.beans.annotations.TimerTask;
import blackboard.platform.spring.beans.extensions.BeanExtensionFactory;
import blackboard.platform.spring.beans.extensions.ExtensionBean;
import blackboard.platform.spring.beans.extensions.ExtensionPointBean;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.web.context.ServletContextAware;

/**
 * A class that is responsible for registering custom Blackboard stuff. This includes dependency resolution, extensions, 
 * timer tasks, etc.
 *
 */

public class CustomAutowireBeanFactoryProcessor implements BeanFactoryPostProcessor, 
                                                           Ordered, 
                                                           ApplicationListener<ApplicationEvent>, 
                                                           BeanFactoryAware, 
                                                           ServletContextAware,
                                                           Comparable<Ordered> {

  /**
   * Package-visible and static so BeanFactoryUtil can read it; it holds whichever factory was set
   * last, so with several processors the latest call wins.
   */
  static BeanFactory CACHED_BEAN_FACTORY;

  /**
   * Tasks registered on refresh, kept so that close can unregister exactly those; a task whose
   * registration threw is never added.
   */
  private final List<BbTimerTask> _tasks = new LinkedList<BbTimerTask>();
  /**
   * Supplies the manager that receives and later loses the extension source; the no-argument
   * constructor uses ExtensionSourceManager.Factory.
   */
  private IFactory<? extends ExtensionSourceManager> _extensionSourceManagerFactory;
  /**
   * Source added on refresh; while it is non-null a further refresh adds no second source, until
   * close removes it and clears this field.
   */
  private ExtensionSource _source;
  /**
   * Set by Spring through ServletContextAware; when it stays null the extension source is built
   * without source info.
   */
  private ServletContext _servletContext;
  /**
   * Starts at the lowest precedence, so Spring runs this post-processor after ordered ones unless
   * setOrder lowers the value.
   */
  private int _order = Integer.MAX_VALUE;
  
  public CustomAutowireBeanFactoryProcessor() {
    this(ExtensionSourceManager.Factory);
  }
  
  /**
   * The given factory is asked for the manager on every add and remove of the extension source.
   */
  public CustomAutowireBeanFactoryProcessor(IFactory<? extends ExtensionSourceManager> factory) {
    _extensionSourceManagerFactory = factory;
  }
  
  public int getOrder() {
    return _order;
  }
  
  public void setOrder(int order) {
    _order = order;
  }
  
  /**
   * Looks at each definition's type and only fetches beans that are BbTimerTask subtypes carrying
   * TimerTask. A TaskException is logged and that task skipped, so one failing task does not stop
   * the others from registering.
   */
  private void registerTimerTasks(ListableBeanFactory beanFactory) {
    String[] names = beanFactory.getBeanDefinitionNames();
    for(String name : names) {
      Class<?> type = beanFactory.getType(name);
      if(type != null && BbTimerTask.class.isAssignableFrom(type) && null != type.getAnnotation(TimerTask.class)) {
        BbTimerTask task = (BbTimerTask)beanFactory.getBean(name);
        try {
          task.registerTask();
          _tasks.add(task);
        } catch(TaskException e) {
          LogServiceFactory.getInstance().logError("Failed to register task: " + task, e);
        }
      }
    }
  }
  
  /**
   * Clears the list after unregistering so a second close does not unregister the same tasks
   * again.
   */
  private void unregisterTimerTasks() {
    for(BbTimerTask task : _tasks) {
      task.unregisterTask();
    }
    _tasks.clear();
  }
  
  /**
   * Builds one ModuleTemplate per namespace, kept both in a map for lookup and in a list that
   * preserves the order modules are first met. Three kinds of bean contribute: a class annotated
   * with Extension, an ExtensionBean definition that points at another bean, and an
   * ExtensionPointBean definition.
   */
  ExtensionSource findExtensions(ListableBeanFactory beanFactory) {
    
    List<ModuleTemplate> moduleList = new LinkedList<ModuleTemplate>();
    Map<String, ModuleTemplate> moduleMap = new HashMap<String, ModuleTemplate>();
    
    String[] names = beanFactory.getBeanDefinitionNames();
    for(String name : names) {
      Class<?> type = beanFactory.getType(name);
      // An abstract template without a class has no type and is no extension.
      if(type == null) {
        continue;
      }
      Extension extension = type.getAnnotation(Extension.class);
      if(null != extension) {
        
        // An empty module falls back to the bean class's package; for example, a class in
        // com.example.foo lands in module com.example.foo.
        String namespace = extension.module();
        if(StringUtil.isEmpty(namespace)) {
          namespace = type.getPackage().getName();
        }
        
        // Beans that share a namespace share one module, so its extensions accumulate from several
        // beans.
        ModuleTemplate module = moduleMap.get(namespace);
        if(module == null) {
          module = new ModuleTemplate(namespace);
          moduleMap.put(namespace, module);
          moduleList.add(module);
        }
        
        // One annotation may name several points; each yields a separate extension under the same
        // bean name, all created through BeanExtensionFactory, so two points give two extensions.
        for(String point : extension.value()) {
          ExtensionImplTemplate ext = new ExtensionImplTemplate(namespace, 
                                                                name, 
                                                                BeanExtensionFactory.class.getCanonicalName(), 
                                                                point, 
                                                                extension.singleton(), 
                                                                true);
          module.getExtensions().add(ext);
        }
      } else if(ExtensionBean.class.isAssignableFrom(type)) {
        // The ExtensionBean is instantiated here to read its bean reference, module and extension
        // point; the referenced bean's type, not the ExtensionBean's, supplies the fallback
        // namespace.
        ExtensionBean extBean = (ExtensionBean)beanFactory.getBean(name);
        
        Class<?> extType = beanFactory.getType(extBean.getBeanRef());
        
        String namespace = extBean.getModule();
        if(StringUtil.isEmpty(namespace)) {
          namespace = extType.getPackage().getName();
        }
        
        ModuleTemplate module = moduleMap.get(namespace);
        if(module == null) {
          module = new ModuleTemplate(namespace);
          moduleMap.put(namespace, module);
          moduleList.add(module);
        }

        // The referenced bean's name goes into the config under key bean, and the singleton flag
        // comes from the referenced bean's definition rather than from the ExtensionBean.
        Properties config = new Properties();
        config.put("bean", extBean.getBeanRef());
        
        ExtensionImplTemplate ext = new ExtensionImplTemplate(namespace, 
                                                              name, 
                                                              BeanExtensionFactory.class.getCanonicalName(), 
                                                              extBean.getExtensionPoint(), 
                                                              beanFactory.isSingleton(extBean.getBeanRef()), 
                                                              true,
                                                              config);
        module.getExtensions().add(ext);
      } else if(ExtensionPointBean.class.isAssignableFrom(type)) {
        ExtensionPointBean extBean = (ExtensionPointBean)beanFactory.getBean(name);
        
        String namespace = extBean.getModule();
        if(StringUtil.isEmpty(namespace)) {
          // If the point class cannot be loaded, the error is logged and namespace set to null so
          // only this point is skipped instead of failing the whole scan.
          try {
            Class<?> extType = extBean.getExtensionPointClass();
            namespace = extType.getPackage().getName();
          } catch(ClassNotFoundException err) {
            LogServiceFactory.getInstance().logError("Failed to register extension point " + extBean.getClassName(), err);
            namespace = null;
          }
        }
        
        if(namespace != null) {
          ModuleTemplate module = moduleMap.get(namespace);
          if(module == null) {
            module = new ModuleTemplate(namespace);
            moduleMap.put(namespace, module);
            moduleList.add(module);
          }
          
          ExtensionPointTemplate template = new ExtensionPointTemplate(namespace, name, extBean.getClassName());
          
          module.getExtensions().add(template);
        }
      }
    }
    
    // Source info comes from a servlet context attribute keyed by the canonical name of
    // ExtensionSourceInfo, and stays null without a servlet context.
    ExtensionSourceInfo info = null;
    if(_servletContext != null) {
      info = (ExtensionSourceInfo) _servletContext.getAttribute(ExtensionSourceInfo.class.getCanonicalName());
    }
    
    return new SimpleExtensionSource(moduleList, getClass().getClassLoader(), info);
  }

  /**
   * The resolver setter used here belongs to DefaultListableBeanFactory, so any other factory type
   * is rejected with IllegalStateException. A resolver that is already a
   * CustomAutowireCandidateResolver is left in place rather than replaced.
   */
  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    if(beanFactory instanceof DefaultListableBeanFactory) {
      DefaultListableBeanFactory defaultFactory = (DefaultListableBeanFactory)beanFactory;
      if(!(defaultFactory.getAutowireCandidateResolver() instanceof CustomAutowireCandidateResolver)) {
        defaultFactory.setAutowireCandidateResolver(new CustomAutowireCandidateResolver());
      }
    } else {
      throw new IllegalStateException("CustomAutowireBeanFactoryProcessor needs to operate on a DefaultListableBeanFactory");
    }
  }

  /**
   * Overwrites any earlier value, so the global getter always returns the factory from the latest
   * call.
   */
  @Override
  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    CACHED_BEAN_FACTORY = beanFactory;
  }

  /**
   * Timer tasks are registered on every refresh event, while the extension source is built only
   * when none is held; close undoes both. The casts succeed because ApplicationContext extends
   * ListableBeanFactory.
   */
  public void onApplicationEvent(ApplicationEvent event) {
    if(event instanceof ContextRefreshedEvent) {
      ApplicationContext context = ((ApplicationContextEvent)event).getApplicationContext();
      registerTimerTasks((ListableBeanFactory)context);
      if(_source == null) {
        _source = findExtensions((ListableBeanFactory)context);
        _extensionSourceManagerFactory.getInstance().addExtensionSource(_source);
      }
    } else if(event instanceof ContextClosedEvent) {
      unregisterTimerTasks();
      // The null check keeps a close with no prior refresh from passing null to the manager.
      if(_source != null) {
        _extensionSourceManagerFactory.getInstance().removeExtensionSource(_source);
        _source = null;
      }
    }
  }

  @Override
  public void setServletContext(ServletContext ctx) {
    _servletContext = ctx;
  }
  
  /*
   * Identity-based equality inherited from Object.
   */
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * Delegates to Object as equals does, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }  

  /**
   * Orders by getOrder ascending, comparing rather than subtracting so extremes such as
   * Integer.MAX_VALUE against a negative order cannot overflow; for example, order 5 against 10
   * gives -1. Equal orders give 0 even when equals is false.
   */
  public int compareTo(Ordered other) {
    if(getOrder() < other.getOrder()) {
      return -1;
    }
    
    if(getOrder() > other.getOrder()) {
      return 1;
    }
    
    return 0;
  }
}
