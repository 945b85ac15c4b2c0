/*
 * Reports SFTP transfer progress on standard output. init records the total byte count, count adds
 * each chunk and prints only when the whole-number percentage rises, and end prints the final
 * totals.
 */
package net.nortaria.botg.ssh;

import com.jcraft.jsch.SftpProgressMonitor;

public class SFTPMonitor implements SftpProgressMonitor {
	private long max = 0;
	private long count = 0;
	private long percent = 0;

	@Override
	public void init(int op, String src, String dest, long max) {
		this.max = max;
		System.out.println(src + " --> " + dest + ", transfering " + this.max + " Bytes");
	}

	@Override
	public boolean count(long bytes) {
		this.count += bytes;
		// Integer division floors the value: 150 of 1000 bytes gives 15, so at most one line is
		// printed per whole percent.
		long percentNow = this.count * 100 / max;
		if (percentNow > this.percent) {
			this.percent = percentNow;
			System.out.println(this.percent + "%, " + this.count + "/" + this.max + " Bytes");
		}
		return true; // returning false would cancel the transfer
	}

	@Override
	public void end() {
		System.out.println(this.percent + "%, " + this.count + "/" + this.max + " Bytes");
	}
}
