// Stand-in for Velocity's API (not served here): only the members CalmoAnnounce calls.
package com.velocitypowered.api.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
}
