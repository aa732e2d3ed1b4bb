package blackboard.platform.spring.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark a {@code java.lang.String} parameter as an ID that needs to be tokenized
 * before it can be used directly.
 *
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface IdParam
{
  /**
   * The name to read from a request, as this will usually be a String parameter.
   *
   * @return parameter name
   */
  String value();

  /**
   * Whether or not the ID is required in the request.
   *
   * @return true/false
   */
  boolean required() default false;

  /**
   * The type of object to return after tokenization is complete.
   *
   * @return The type of object to return after tokenization is complete.
   */
  Class<?> dataType() default NullDataType.class;

  /**
   * An interface used as a marker for a null data type
   */
  interface NullDataType {}
}
