// Stand-in for the platform's SdkPublic: marks a type as part of the public SDK, with a name for scripts.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {

    String scriptName() default "";
}
