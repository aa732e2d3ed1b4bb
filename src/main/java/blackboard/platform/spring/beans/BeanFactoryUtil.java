/*
 * Exposes, through a static getter, the bean factory last handed to the custom autowire processor,
 * or null before that.
 */
package blackboard.platform.spring.beans;

import org.springframework.beans.factory.BeanFactory;

/**
 * Utilities for dealing with a BeanFactory.
 *
 */

public class BeanFactoryUtil {

  private BeanFactoryUtil(){}
  
  public static BeanFactory getGlobalBeanFactory() {
    return CustomAutowireBeanFactoryProcessor.CACHED_BEAN_FACTORY;
  }
}
