/*
 * Base Spring Java configuration for running outside a web context. It scans
 * blackboard.platform.spring but leaves out classes annotated with @EnableWebMvc or @Controller
 * and subclasses of AbstractWebMvcConfig. It registers the autowire processor and a bundle manager
 * built from the subclass's vendor id and handle.
 */
package blackboard.platform.spring.config;

import blackboard.platform.spring.beans.CustomAutowireBeanFactoryProcessor;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.service.impl.BundleManagerImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 *
 * A class representing a standalone Spring project that included the bare minimum for an app to run.
 * It does component scan for all its classes, except those require the web context.
 *
 */
@Configuration
@ComponentScan(value="blackboard.platform.spring",
               excludeFilters={@ComponentScan.Filter(type= FilterType.ANNOTATION,
                                                     value=EnableWebMvc.class),
                                @ComponentScan.Filter(type=FilterType.ASSIGNABLE_TYPE,
                                                      value=AbstractWebMvcConfig.class),
                               @ComponentScan.Filter(type=FilterType.ANNOTATION,value=Controller.class)})

public abstract class AbstractStandaloneConfig {

    // The web configuration declares the same processor bean, so both setups get the same
    // annotation-driven injection.
    @Bean
    public CustomAutowireBeanFactoryProcessor customAutowireBeanFactoryProcessor() {
        return new CustomAutowireBeanFactoryProcessor();
    }

    @Bean
    public BundleManager bundleManager() {
        // Both abstract getters are called when this bean is created, so subclass values must be
        // ready by then.
        return new BundleManagerImpl(getVendorId(),getHandle());
    }

    public abstract String getHandle();

    public abstract String getVendorId();
}
