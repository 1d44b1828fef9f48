/*
 * Lets any sender with the backupcreator.use permission start a manual backup through
 * BackupCreator's shared instance.
 */
package net.velvato.backup;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BackupCommands implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender.hasPermission("backupcreator.use")) {
			sender.sendMessage(ChatColor.GREEN + "Running a manual backup..see console for more details.");
			BackupCreator.getPlugin().compress();
		}
		// Returns true even without the permission, so Bukkit shows no usage text and the sender
		// simply gets no reply.
		return true;
	}
}
