/*
 * Extends Spring's qualifier-based resolver so autowired fields and parameters can be filled from
 * Blackboard sources before normal bean lookup. getSuggestedValue checks in turn for context
 * manager and context types, then ExtensionRef and ContextValue annotations, then IFactory, Loader
 * and DAO types, then a service factory, and only then falls back to the superclass. Most lookups
 * work by reflection on naming patterns, such as a static Default or Factory field or a get or
 * getInstance method. When a pattern cannot be followed, the lookup fails with
 * IllegalStateException.
 */
package blackboard.platform.spring.beans;

import blackboard.base.IFactory;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Loader;
import blackboard.persist.dao.DAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.spring.beans.annotations.ContextValue;
import blackboard.platform.spring.beans.annotations.ExtensionRef;
import blackboard.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.QualifierAnnotationAutowireCandidateResolver;
import org.springframework.beans.factory.config.DependencyDescriptor;

/**
 * An annotation resolver that understands Blackboard related annotations.
 * 
 */

public class CustomAutowireCandidateResolver extends QualifierAnnotationAutowireCandidateResolver {
  
  /**
   * Context property used when a ContextValue has no explicit key, looked up by the exact injected
   * class; an unlisted type gives no key and so no lookup.
   */
  private static final HashMap<Class<?>, String> DEFAULT_KEYS = new HashMap<Class<?>, String>();
  
  static {
    DEFAULT_KEYS.put(User.class, "user");
    DEFAULT_KEYS.put(BbSession.class, "session");
    DEFAULT_KEYS.put(Content.class, "content");
    DEFAULT_KEYS.put(Group.class, "group");
    DEFAULT_KEYS.put(Course.class, "course");
    DEFAULT_KEYS.put(CourseMembership.class, "courseMembership");
  }
  
  /**
   * Picks the point by type when the annotation value is empty, otherwise by id. A type equal to
   * the point's extension type gets the unique extension, Collection gets all of the point's
   * extensions, and any other type throws. With no point found the result is null, which throws
   * only when required; a null annotation returns null.
   */
  public static final Object findExtension(ExtensionRef annot, Class<?> type) throws IllegalStateException {
    if(annot != null) {
      
      ExtensionPoint point = null;
      
      if(StringUtil.isEmpty(annot.value())) {
        point = ExtensionRegistryFactory.getInstance().getExtensionPointByType(type);
      } else {
        point = ExtensionRegistryFactory.getInstance().getExtensionPoint(annot.value());
      }
      
      Object extension = null;
      if(point != null) {
        // Exact equality, so a supertype or subtype of the extension type falls through to the
        // error branch.
        if(type.equals(point.getExtensionType())) {
          extension = ExtensionRegistryFactory.getInstance().getUniqueExtension(type, point.getId());                  
        } else if(type.equals(Collection.class)) {
          extension = ExtensionRegistryFactory.getInstance().getExtensions(point.getId());
        } else {
          throw new IllegalStateException("Parameter type " + type + 
                                          " is not assignable from extension point type " + 
                                          point.getExtensionType());
        }
      }
      
      if(annot.required()) {
        if(extension == null) {
          throw new IllegalStateException("Extension is required but can't be found.");
        }
      }
      
      return extension;
    }
    return null;
  }
  
  /**
   * Takes the key from the annotation or DEFAULT_KEYS, then reads it as a bean property of the
   * context, falling back to a context attribute when no such property exists. For example, a
   * ContextValue with no value on a Course dependency reads property course.
   */
  public static final Object findContextValue(Context ctx, ContextValue annot, Class<?> type) {
    if(annot == null) {
      throw new IllegalStateException("Context annotation is required.");
    }
    String key = annot.value();
    if(StringUtil.isEmpty(key)) {
      key = DEFAULT_KEYS.get(type);
    }
    Object val = null;
    // With no key, lookup is skipped and the value stays null, which throws only when required.
    if(key != null) {
      try {
        BeanWrapper wrapper = new BeanWrapperImpl(ctx); 
        val = wrapper.getPropertyValue(key);
      } catch(InvalidPropertyException err) {
        val = ctx.getAttribute(key);
      }
    }
    
    if(annot.required() && val == null) {
      throw new IllegalStateException("Context value is required but the value is null.");
    }
    
    return val;
  }
  
  /**
   * First looks for a static field named Default and calls getInstance on the object it holds.
   * Without that field, it calls getInstance on a nested class whose name ends in Default.
   * Reflection errors, or finding neither, end in IllegalStateException.
   */
  private Loader findLoader(DependencyDescriptor descriptor) {
    try {
      Class<?> type = descriptor.getDependencyType();
      try {
        Field field = type.getDeclaredField("Default");
        Object factory = field.get(type);
        Method method = factory.getClass().getDeclaredMethod("getInstance");
        return (Loader)method.invoke(factory);
      } catch(NoSuchFieldException e) {
        Class<?>[] innerClasses = type.getDeclaredClasses();
        for(Class<?> factory : innerClasses) {
          // Matches on the end of the binary name, so a nested class like Foo$Default qualifies;
          // the first match returned is used.
          if(factory.getName().endsWith("Default")) {
            Method method = factory.getDeclaredMethod("getInstance");
            return (Loader)method.invoke(factory);
          }
        }
      }
    } catch (SecurityException|IllegalArgumentException|IllegalAccessException|NoSuchMethodException|InvocationTargetException e) {
      throw new IllegalStateException("Unable to locate Loader based on standard patterns.", e);
    }
    throw new IllegalStateException("Unable to locate Loader based on standard patterns.");
  }
  
  /**
   * Tries a static get, then a static getInstance, then the no-argument constructor. A failed call
   * or construction becomes IllegalStateException.
   */
  @SuppressWarnings("rawtypes")
  private DAO<?> findDAO(DependencyDescriptor descriptor) {
    try {
      Class<?> type = descriptor.getDependencyType();
      try {
        Method method = type.getDeclaredMethod("get");
        return (DAO)method.invoke(type);
      } catch(NoSuchMethodException e) {
        try {
          Method method = type.getDeclaredMethod("getInstance");
          return (DAO)method.invoke(type);
        } catch(NoSuchMethodException e2) {
          return (DAO)type.newInstance();
        }
      }
    } catch (SecurityException|IllegalArgumentException|IllegalAccessException|InstantiationException|InvocationTargetException e) {
      throw new IllegalStateException("Unable to locate DAO based on standard patterns.", e);
    }
  }
  
  /**
   * Reads the first type argument, so IFactory<Foo> gives Foo, and returns Foo's static Factory
   * field. A raw IFactory or a non-class argument returns null, and a class lacking the field
   * throws.
   */
  IFactory<?> findIFactory(Type type) {
    if(type instanceof ParameterizedType) {
      Type arg = ((ParameterizedType)type).getActualTypeArguments()[0];
      if(arg instanceof Class) {
        Class<?> clazz = (Class<?>)arg;
        try {
          Field field = clazz.getDeclaredField("Factory");
          return (IFactory<?>)field.get(type);
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException err) {
          throw new IllegalStateException("Unable to locate IFactory based on standard patterns.", err);
        }
      }
    }
    return null;
  }
  
  /**
   * Uses the field's generic type when injecting a field and otherwise the parameter's, because
   * the plain dependency type has lost the type argument needed here.
   */
  IFactory<?> findIFactory(DependencyDescriptor descriptor) {
    if(descriptor.getField() != null) {
      Type type = descriptor.getField().getGenericType();
      return findIFactory(type);
    } else {
      Type type = descriptor.getMethodParameter().getGenericParameterType();
      return findIFactory(type);
    }
  }
  
  /**
   * First tries a static Factory field whose object has getInstance. Next it tries a class named
   * after the type plus Factory, loaded through the type's own loader, calling its getInstance.
   * Missing fields, classes or methods give null so the caller can fall back; failed access or
   * invocation throws.
   */
  public static Object findService(DependencyDescriptor descriptor) {
    Class<?> type = descriptor.getDependencyType();
    try {
      try {
        Field field = type.getDeclaredField("Factory");
        Object factory = field.get(type);
        Method method = factory.getClass().getDeclaredMethod("getInstance");
        return method.invoke(factory);
      } catch(NoSuchFieldException | NoSuchMethodException e) {
        try {
          
          // Classes from the bootstrap loader, such as java.lang.String, report a null loader, so
          // the Factory-class step is skipped for them.
          if(type.getClassLoader() != null) {
            Class<?> factoryClass = type.getClassLoader().loadClass(type.getCanonicalName() + "Factory");
            Method method = factoryClass.getDeclaredMethod("getInstance");
            return method.invoke(factoryClass);
          }
          
        } catch (ClassNotFoundException | NoSuchMethodException lookupError) {
          // Treat class loader lookups and method lookups in this class that didn't work as useless info.
        }
      }

      return null;
    } catch (IllegalAccessException|InvocationTargetException e) {
      throw new IllegalStateException("Unable to locate service based on standard patterns.", e);
    }
  }

  /**
   * isAssignableFrom is applied to the declared type, so a dependency declared as Object, or as
   * any supertype of ContextManager, receives the context manager before annotations are looked
   * at.
   */
  @Override
  public Object getSuggestedValue(DependencyDescriptor descriptor) {
    if(descriptor.getDependencyType().isAssignableFrom(ContextManager.class)) {
      return ContextManagerFactory.getInstance();
      
    } else if(descriptor.getDependencyType().isAssignableFrom(Context.class)) {
      return ContextManagerFactory.getInstance().getContext();
      
    } else {
      // The first ExtensionRef or ContextValue found decides the result, and even a null from it
      // is returned without trying the type-based lookups below.
      for(Annotation annotation : descriptor.getAnnotations()) {
        if(annotation instanceof ExtensionRef) {
          return findExtension((ExtensionRef)annotation, descriptor.getDependencyType());
        } else if(annotation instanceof ContextValue) {
          return findContextValue(ContextManagerFactory.getInstance().getContext(), 
                                  (ContextValue)annotation, 
                                  descriptor.getDependencyType());
        }
      }
    }
    
    // IFactory is tested before Loader and DAO, so a type that is more than one of these takes the
    // first matching branch.
    if(IFactory.class.isAssignableFrom(descriptor.getDependencyType())) {
      return findIFactory(descriptor);
    } else if(Loader.class.isAssignableFrom(descriptor.getDependencyType())) {
      return findLoader(descriptor);
    } else if(DAO.class.isAssignableFrom(descriptor.getDependencyType())) {
      return findDAO(descriptor);
    }
    
    // Any other type, ordinary beans included, is tried against the service patterns, and only a
    // null result reaches the superclass's qualifier-based suggestion.
    Object service = findService(descriptor);
    if(service != null) {
      return service;
    }
    
    return super.getSuggestedValue(descriptor);
  }
}
