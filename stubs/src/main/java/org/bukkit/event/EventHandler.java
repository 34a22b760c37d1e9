// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.event;


import java.lang.annotation.*;
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
  EventPriority priority() default EventPriority.NORMAL;
  boolean ignoreCancelled() default false;
}
