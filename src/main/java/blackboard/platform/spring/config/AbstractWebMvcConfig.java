/*
 * Base Spring MVC configuration that subclasses complete with a vendor id and handle. It scans
 * blackboard.platform.spring except the standalone configuration and adds an argument resolver for
 * ContextValue, IdParam and ExtensionRef parameters. It also sets up JSP views under /WEB-INF/jsp,
 * a catch-all exception view, a default interceptor and an optional multipart resolver. Subclasses
 * turn on uploads by overriding supportsFileUpload.
 */
package blackboard.platform.spring.config;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.beans.CustomAutowireBeanFactoryProcessor;
import blackboard.platform.spring.beans.annotations.ContextValue;
import blackboard.platform.spring.beans.annotations.ExtensionRef;
import blackboard.platform.spring.service.BundleManager;
import blackboard.platform.spring.service.impl.BundleManagerImpl;
import blackboard.platform.spring.util.SpringConstants;
import blackboard.platform.spring.web.annotations.IdParam;
import blackboard.platform.spring.web.interceptors.DefaultInterceptor;
import blackboard.platform.spring.web.resolvers.DefaultArgumentResolver;
import blackboard.platform.spring.web.resolvers.ExceptionResolver;
import blackboard.util.ExceptionUtil;

import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.MethodParameter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ServletWebArgumentResolverAdapter;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * A class representing a Spring MVC project that included a default set of configurations.
 * It does component scan for all the Spring specific classes, except the standalone configuration.
 *
 */
@EnableWebMvc
@Configuration
@ComponentScan(value = "blackboard.platform.spring",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
                value = AbstractStandaloneConfig.class))
public abstract class AbstractWebMvcConfig extends WebMvcConfigurerAdapter {

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // The resolver goes into the custom list, which Spring consults after its built-in
        // annotation resolvers, so parameters such as @RequestParam are resolved before this one
        // sees them.
        argumentResolvers.add(new ServletWebArgumentResolverAdapter(new DefaultArgumentResolver()) {
            // Spring's adapter drops a resolver's exception while asking for support, so annotated
            // parameters are claimed here and a missing required value fails instead of binding null.
            @Override
            public boolean supportsParameter(MethodParameter parameter) {
                // A parameter carrying any of the three annotations is claimed whatever its type.
                // Any other parameter falls back to the adapter's own check against
                // DefaultArgumentResolver.
                return parameter.hasParameterAnnotation(ContextValue.class) || parameter.hasParameterAnnotation(IdParam.class)
                       || parameter.hasParameterAnnotation(ExtensionRef.class) || super.supportsParameter(parameter);
            }
        });
    }


    @Bean
    public CustomAutowireBeanFactoryProcessor customAutowireBeanFactoryProcessor() {
        return new CustomAutowireBeanFactoryProcessor();
    }

    @Bean
    public BundleManager bundleManager() {
        // Called during bean creation, so getVendorId and getHandle must return their values
        // before the context refreshes.
        return new BundleManagerImpl(getVendorId(), getHandle());
    }

    @Bean
    public InternalResourceViewResolver primaryViewResolver() {
        InternalResourceViewResolver viewResolver = new InternalResourceViewResolver();
        viewResolver.setViewClass(JstlView.class);
        viewResolver.setPrefix("/WEB-INF/jsp/");
        viewResolver.setSuffix(".jsp");
        // Order 2 lets view resolvers with a lower order try first. A view name such as
        // "course/list" becomes /WEB-INF/jsp/course/list.jsp.
        viewResolver.setOrder(2);
        viewResolver.setContentType("text/html; charset=UTF-8");
        return viewResolver;
    }

    /**
     * Every Exception maps to common/handleException, which resolves through the JSP resolver
     * above. The exception is exposed to the view as exceptionObj, wrapped by ExceptionResolver with
     * the host's generic message, beside the plug-in bundle.
     */
    @Bean
    public SimpleMappingExceptionResolver genericExceptionResolver() {
        SimpleMappingExceptionResolver exceptionResolver = new ExceptionResolver();
        Properties mappings = new Properties();
        mappings.setProperty("java.lang.Exception", "common/handleException");
        exceptionResolver.setExceptionMappings(mappings);
        // Without this setting the view would find the exception under Spring's default
        // "exception" key instead.
        exceptionResolver.setExceptionAttribute("exceptionObj");
        return exceptionResolver;
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // With suffix matching off, a request for /item.json does not also match a mapping for
        // /item, so paths containing dots reach handlers as written.
        configurer.setUseSuffixPatternMatch(false);
    }

    @Bean
    public CommonsMultipartResolver multipartResolver() {
        // When uploads are off the bean method returns null instead of a resolver.
        if (supportsFileUpload()) {
            CommonsMultipartResolver resolver = new CommonsMultipartResolver();
            try
            {
                // Limit the upload size to the configured maximum file size.
                ConfigurationService svc = ConfigurationServiceFactory.getInstance();
                // The default of 2621440000 bytes is 2500 × 1024 × 1024, and the same figure is
                // passed as the fallback to convertSizeToBytes.
                String maxFileSize = svc.getBbProperty("bbconfig.fileupload.max.filesize", "2621440000");
                long bytes = SpringConstants.convertSizeToBytes(maxFileSize, 2621440000L);
                resolver.setMaxUploadSize(bytes);
            }
            catch (Throwable th)
            {
                // Because Throwable is caught, any lookup or conversion failure leaves the
                // resolver at its default, unlimited size, and it is still returned below.
                ExceptionUtil.checkForThreadDeath(th);
                LogServiceFactory.getInstance()
                                 .logError("Failed to lookup max file upload size.  Not imposing any limit on Spring uploads");
            }
            return resolver;
        }
        return null;
    }

    /**
     * Defaults to false, so a subclass must override this to get a multipart resolver.
     */
    protected boolean supportsFileUpload() {
        return false;
    }

    public abstract String getHandle();

    public abstract String getVendorId();

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The superclass call comes first, so DefaultInterceptor is registered after anything
        // added there, and interceptors run in registration order.
        super.addInterceptors(registry);
        registry.addInterceptor(new DefaultInterceptor());
    }
}
