/*
 * Stand-in for the Bukkit API: the command that a CommandExecutor is handed.
 */
package org.bukkit.command;

public abstract class Command {
}
