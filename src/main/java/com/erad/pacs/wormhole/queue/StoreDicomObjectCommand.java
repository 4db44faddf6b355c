/*
 * Builds a command of three properties for one study object and writes it as a queued task file
 * under the device's replica folder; the caller learns of a failed write only through the false
 * return and the error log.
 */
package com.erad.pacs.wormhole.queue;

import imagemed.imsession.IMEnvBase;
import imagemed.util.CreateTaskFile;
import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The command that stores one object on a replica device; it waits in that device's queue: a
 * Key=Value file (Command=StoreDicomObject, Study, File) in $VAR/replica/&lt;device&gt;, named so that
 * the names sort in queue order.
 */
public class StoreDicomObjectCommand {
	private final String study;
	private final String file;

	public StoreDicomObjectCommand(String study, String file) {
		this.study = study;
		this.file = file;
	}

	/**
	 * @return whether the command is queued
	 */
	public boolean queueFor(String device) {
		IMProperties cmd = new IMProperties();
		cmd.setProperty("Command", "StoreDicomObject");
		cmd.setProperty("Study", study);
		cmd.setProperty("File", file);
		try {
			// With device D1 the folder is <VAR>/replica/D1; file names get an empty prefix and
			// the .cmd suffix.
			CreateTaskFile.writeQueued(Paths.get(IMEnvBase.getEnv("VAR"), "replica", device), "", ".cmd", cmd);
			return true;
		} catch (IOException e) {
			Helper.ERRORLOG("StoreDicomObjectCommand", "Queueing " + study + "/" + file + " for " + device + ": " + e);
			return false;
		}
	}
}
