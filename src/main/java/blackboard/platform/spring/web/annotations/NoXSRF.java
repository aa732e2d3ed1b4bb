package blackboard.platform.spring.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark endpoints that shouldn't require XSRF protection.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface NoXSRF
{
  /**
   * The reason we would want to bypass the check of XSRF.
   */
  String reason() default "";
}
