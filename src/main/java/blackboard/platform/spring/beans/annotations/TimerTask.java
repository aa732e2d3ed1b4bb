package blackboard.platform.spring.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Classes with the following annotation, used on the class level, will be dynamically
 * included in the timerTask subsystem, either via cron syntax or a simple seconds count.
 * </p>
 *
 * <pre>{@code
 * @Configuration
 * @TimerTask
 * public class MyClass {
 *
 *     @SuppressWarnings({"UnusedDeclaration"}) //Used reflectively
 *     @CronScheduler(Scheduling.CRON, "${cronValue}")
 *     public void doSomething() {
 *         //Do Something
 *     }
 *
 *     @SuppressWarnings({"UnusedDeclaration"}) //Used reflectively
 *     @CronScheduler(Scheduling.SECONDS, "${timerValue}")
 *     public void doSomethingSimple() {
 *         //Do Something Simpler
 *     }
 *
 * }
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TimerTask {

}
