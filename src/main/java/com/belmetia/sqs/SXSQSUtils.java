/*
 * Counts the plain files in one folder and forms per-instance queue names from EC2 instance ids.
 */
package com.belmetia.sqs;

import java.io.File;

public class SXSQSUtils {

	public static int getNumberOfFilesInFolder(String path)
	{
		return getNumberOfFilesInFolder(new File(path));
	}
	
	public static int getNumberOfFilesInFolder(File folder)
	{
		int numberOfFiles = 0;

		// listFiles returns null when the path is not a readable directory, which yields 0;
		// subfolders are skipped, not searched.
		File[] files = folder.listFiles();
		if(files != null)
		{
			for(File file:files)
			{
				if(file.isDirectory() == false)					
				{
					numberOfFiles ++;
				}
			}
			
			return numberOfFiles;
		}
		else
		{
			return numberOfFiles;
		}		
	}
	public static String getInstanceQueueName(String ec2InstanceId) {
		return ec2InstanceId + "-instance-queue";
	}
}
