package blackboard.platform.spring.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to configure the json response filter for rest service endpoints.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseFilter
{
  /**
   * The type that will be filtered.  Only fields belonging to this class will be
   * filtered.
   *
   * @return class
   */
  Class<?> type();

  /**
   * Provides special support for fields that can contain nested bo types.
   *
   * @return expand value
   */
  String expand() default "";
}
