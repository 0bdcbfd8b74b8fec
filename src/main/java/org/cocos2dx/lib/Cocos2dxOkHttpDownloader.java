/*
 * Downloads URLs with OkHttp, into memory or to a file, and reports each result to native code on
 * the GL thread. createTask queues a job that, on the UI thread, builds the call, registers it in
 * _taskMap and enqueues it. Every callback path ends in onFinish, which unregisters the task,
 * posts nativeOnFinish and frees a slot. enqueueTask and runNextTaskIfExists share
 * _runningTaskCount and _taskQueue to cap how many jobs run at once.
 */
package org.cocos2dx.lib;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.norvanex.lib.NorvanexEngine;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Cocos2dxOkHttpDownloader {

	/**
	 * Passed back as the first argument of each native callback.
	 */
	int _id;
	private OkHttpClient _httpClient;
	/**
	 * Calls in flight, keyed by task id. The map is touched from OkHttp callback threads and from
	 * the UI thread.
	 */
	private ConcurrentHashMap<Integer, NewDownloadTask> _taskMap = new ConcurrentHashMap<>();
	String _tempFileNameSuffix;
	private int _countOfMaxProcessingTasks;
	private Queue<Runnable> _taskQueue = new LinkedList<>();
	/**
	 * Slots in use, guarded by the _taskQueue lock. While jobs are waiting, a finished slot passes
	 * to the next job instead of being released.
	 */
	private int _runningTaskCount = 0;

	public static Cocos2dxOkHttpDownloader createDownloader(int id, int timeoutInSeconds, final String tempFileNameSuffix, final int maxProcessingTasks) {
		Cocos2dxOkHttpDownloader downloader = new Cocos2dxOkHttpDownloader();
		downloader._id = id;

		// Only a positive timeout sets the three timeouts and the IPv4-first DnsSelector;
		// otherwise OkHttp defaults apply.
		if(timeoutInSeconds > 0) {
			downloader._httpClient = new OkHttpClient.Builder()
					.dns(new DnsSelector())
					.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
					.readTimeout( timeoutInSeconds, TimeUnit.SECONDS)
					.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
					.build();
		} else {
			downloader._httpClient = new OkHttpClient.Builder()
					.build();
		}

		downloader._tempFileNameSuffix = tempFileNameSuffix;
		downloader._countOfMaxProcessingTasks = maxProcessingTasks;
		return downloader;
	}

	public void onFinish(final int id, final int errCode, final String errStr, final byte[] data) {
		NewDownloadTask task = _taskMap.get(id);
		// An unknown or already finished id returns here without posting a result or freeing a
		// slot.
		if(task == null) return;
		_taskMap.remove(id);

		NorvanexEngine.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnFinish(_id, id, errCode, errStr, data);
			}
		});
		runNextTaskIfExists();
	}

	public static void createTask(final Cocos2dxOkHttpDownloader downloader, final int id, final String url, final String path) {
		downloader.enqueueTask(new Runnable() {
			@Override
			public void run() {
				Request request = new Request.Builder().url(url).build();

				NewDownloadTask task = new NewDownloadTask();
				// An empty path keeps the body in memory; otherwise the body is written to path
				// plus the temp suffix.
				if (path.length() == 0) {
					task.handler = new DataTaskCall(downloader, id);
					task.handle = downloader._httpClient.newCall(request);
				}

				if (path.length() != 0) {
					File file = new File(path + downloader._tempFileNameSuffix);
					if (!file.isDirectory()) {
						File parent = file.getParentFile();
						if (parent.isDirectory() || parent.mkdirs()) {
							task.handler = new FileTaskCall(downloader, id, path);
							task.handle = downloader._httpClient.newCall(request);
						}
					}
				}

				// No call exists when the temp path is a directory or its parent can't be created.
				// The error is then reported with errCode 0, and the slot is released.
				if(task.handle == null) {
					final String errStr = "Can't create DownloadTask for " + url;
					NorvanexEngine.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							downloader.nativeOnFinish(downloader._id, id, 0, errStr, null);
						}
					});
					downloader.runNextTaskIfExists();
				} else {
					// Registered before the call starts, so that a fast callback finds its task.
					downloader._taskMap.put(id, task);
					task.handle.enqueue(task.handler);
				}
			}
		});
	}

	public static void cancelAllRequests(final  Cocos2dxOkHttpDownloader downloader) {
		NorvanexEngine.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(Map.Entry<Integer, NewDownloadTask> entry: downloader._taskMap.entrySet()) {
					NewDownloadTask task = entry.getValue();
					if(task.handle != null) {
						task.handle.cancel();
					}
				}
			}
		});
	}

	public void enqueueTask(Runnable task) {
		synchronized (_taskQueue) {
			// With a cap of 2 and three jobs, the first two start and the count reaches 2. The
			// third waits until a finish hands it the slot, and the count drops only once the
			// queue is empty.
			if(_runningTaskCount < _countOfMaxProcessingTasks) {
				NorvanexEngine.getActivity().runOnUiThread(task);
				_runningTaskCount++;
			} else {
				_taskQueue.add(task);
			}
		}
	}

	public void runNextTaskIfExists() {
		synchronized (_taskQueue) {
			Runnable nextTask = _taskQueue.poll();
			if (nextTask != null) {
				NorvanexEngine.getActivity().runOnUiThread(nextTask);
			} else {
				_runningTaskCount--;
			}
		}
	}

	native void nativeOnFinish(int id, int taskId, final int errCode, final String errStr,
							   final byte[] data);
	native void nativeOnProgress(int id,  int taskId, final long total, final long current, final long tmp);
}
