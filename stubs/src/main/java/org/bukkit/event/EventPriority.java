// Stand-in for the Paper API: order in which handlers run (NORMAL before MONITOR).
package org.bukkit.event;

public enum EventPriority { NORMAL, MONITOR }
