/*
 * Carries the exit code and the collected standard output and standard error of a finished
 * command, as built by Helper.runCommandEx.
 */
package imagemed.util;

/**
 * Exit code, standard output and standard error of a command that ran.
 */
public class RunCommandResult {
	private final int exitCode;
	private final String output;
	private final String error;

	public RunCommandResult(int exitCode, String output, String error) {
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutput() {
		return output;
	}

	public String getError() {
		return error;
	}
}
