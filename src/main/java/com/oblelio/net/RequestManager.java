/*
 * Runs Requests on a pool of three threads and shares one task per request identifier for GETs and
 * images, so later callers for the same identifier are added as listeners to the task already
 * started. The static inProgress map is filled when such a task starts, and its entry is dropped
 * by a completion listener or by cancelRequest. POST requests skip the map and always get their
 * own task. Cancelling removes the map entry, marks the task cancelled, drops queued work from the
 * executor and closes the request's connection.
 */
package com.oblelio.net;

import android.graphics.Bitmap;

import com.oblelio.OblelioApplication;
import com.oblelio.util.ToastHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestManager
{
	/**
	 * Keyed by Request.getIdentifier; holds only GET and image tasks, never POST tasks.
	 */
	private static final Map<String, AsyncHttpTask> inProgress = new HashMap<String, AsyncHttpTask>();
	private static final ThreadPoolExecutor executor;

	private static final String TAG = RequestManager.class.getSimpleName();

	private static final int THREAD_POOL_SIZE = 3;
	private static final int THREAD_POOL_MAX_SIZE = 3;
	private static final int THREAD_KEEPALIVE_SECONDS = 20;

	private RequestManager() {}

	static
	{
		// Core and maximum sizes are both 3 and the queue is unbounded, so there are never more
		// than three threads and extra tasks wait in the queue; core threads are not set to time
		// out, so the 20-second keep-alive does not apply to them.
		executor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_MAX_SIZE,
				THREAD_KEEPALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public abstract static class RequestListener
	{
		public abstract void onHttpResponse(Response response, Object tag);
	}

	public abstract static class RequestCallback
	{
		public abstract void handleResponse(Response response);
	}

	public static AsyncHttpTask executeHttpRequest(Request r)
	{
		return executeHttpRequest(r, (AsyncHttpListener)null, null);
	}

	public static AsyncHttpTask executeHttpRequest(Request r, AsyncHttpListener listener)
	{
		return executeHttpRequest(r, listener, null);
	}

	/**
	 * The callback forwards to listener when one is given; without one, an UploadDiscoveryRequest
	 * still reports a failed upload to the user with a toast.
	 */
	public static AsyncHttpTask executeHttpRequest(final Request r, final AsyncHttpListener listener,
			final Object data)
	{
		RequestCallback callback = new RequestCallback()
		{
			@Override
			public void handleResponse(Response response)
			{
				if (listener != null)
				{
					listener.onHttpResponse(response, data);
				}
				else if (r instanceof UploadDiscoveryRequest)
				{
					boolean uploadErrored = response.hasError();
					if (uploadErrored == false)
					{
						// A successful HTTP response can still carry an error status from the server.
						JSONObject json = (JSONObject) response.getProcessedResponse();
						String status = "";
						try
						{
							// A missing status key leaves status empty, so the upload counts as
							// succeeded.
							status = json.getString("status");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						if ("ERROR".equals(status))
							uploadErrored = true;
					}

					if (uploadErrored)
					{
						ToastHelper.showCenteredToast("Yikes! Your discovery didn't upload for some"
								+ " reason.  Please try again.");
					}
				}
			}
		};

		return RequestManager.executeRequest(r, listener, callback);
	}

	public static AsyncHttpTask executeHttpRequest(Request r, RequestListener listener)
	{
		return executeHttpRequest(r, listener, null);
	}

	public static AsyncHttpTask executeHttpRequest(final Request r, final RequestListener listener,
			final Object data)
	{
		RequestCallback callback = new RequestCallback()
		{
			@Override
			public void handleResponse(Response response)
			{
				if (listener != null)
				{
					listener.onHttpResponse(response, data);
				}
			}
		};

		return executeRequest(r, listener, callback);
	}

	public abstract static class ImageRequestCallback
	{
		public abstract void handleResponse(Bitmap image);
	}

	public static AsyncHttpTask executeImageRequest(ImageRequest r, AsyncImageListener listener)
	{
		return executeImageRequest(r, listener, null);
	}

	public static AsyncHttpTask executeImageRequest(final ImageRequest r, final AsyncImageListener listener,
			final Object data)
	{
		final ImageRequestCallback callback = new ImageRequestCallback()
		{
			@Override
			public void handleResponse(Bitmap image)
			{
				listener.onImageLoad(image, data);
			}
		};

		AsyncHttpImageTask task = (AsyncHttpImageTask) inProgress.get(r.getIdentifier());

		if (task != null) // in progress images must only have one task actually requesting
		{
			task.addListener(listener, callback);
		}
		else
		{
			// get uncached image
			task = new AsyncHttpImageTask(r);
			inProgress.put(r.getIdentifier(), task);

			// The map itself is the key for this listener; its callback removes the entry on
			// completion so a later request for the same image starts a fresh task.
			task.addListener(inProgress, new ImageRequestCallback()
			{
				@Override
				public void handleResponse(Bitmap image)
				{
					inProgress.remove(r.getIdentifier());
				}
			});

			task.addListener(listener, callback);
			task.setRequestTag(r.getRequestTag());
			
			// Image tasks go to execute without keeping a Future, unlike the tasks started in
			// executeRequest.
			executor.execute(task);
		}

		return task;
	}

	/**
	 * listener is the key under which callback is added to the task. For a GET whose identifier is
	 * already in progress, the callback joins the earlier task, and that task's Request object,
	 * not r, is the one that runs.
	 */
	public static AsyncHttpTask executeRequest(final Request r, Object listener, RequestCallback callback)
	{
		AsyncHttpTask task;
		if (r.getType() == Request.Type.GET)
		{
			task = inProgress.get(r.getIdentifier());

			if (task != null) // in progress requests must only have one task actually requesting
			{
				task.addListener(listener, callback);
			}
			else
			{
				task = new AsyncHttpTask(r);
				inProgress.put(r.getIdentifier(), task);

				task.addListener(inProgress, new RequestCallback()
				{
					@Override
					public void handleResponse(Response response)
					{
						inProgress.remove(r.getIdentifier());
					}
				});

				task.addListener(listener, callback);

				task.setFuture(executor.submit(task));
			}
		}
		else
		{
			// Don't try to check to see if this task is in progress because in general the execution
			//   of the task requires processing that the in progress task wouldn't have had (such
			//   as file upload).
			task = new AsyncHttpTask(r);

			task.addListener(listener, callback);

			task.setFuture(executor.submit(task));
		}

		return task;
	}

	/**
	 * Only GETs are handled; null and POST requests are ignored. The map entry is removed first,
	 * so a new request for the same identifier starts a fresh task even while this one is still
	 * finishing.
	 */
	public static void cancelRequest(Request r)
	{
		if(r != null && r.getType() == Request.Type.GET)
		{
			String requestId = r.getIdentifier();

			AsyncHttpTask task = inProgress.get(requestId);
			inProgress.remove(requestId);

			if(task != null)
			{
				task.setCancelled();

				// Affects only work still waiting in the queue; a running task is not interrupted
				// by it. A GET task waits there inside its cancelled Future, which purge removes.
				executor.remove(task);
				executor.purge();
			}
			
			// Closes only what execute opened on r itself; if r had joined another caller's task,
			// the stream and connection being read belong to that task's request.
			r.cancel();

			OblelioApplication.log(TAG, "Cancel req => " + requestId + " task => " + task);
		}
	}
	
	/**
	 * Collects matches first and cancels afterwards, because cancelRequest removes entries from
	 * inProgress, and doing that while iterating its values view would throw
	 * ConcurrentModificationException.
	 */
	public static void cancelRequestsWithTag(int tag)
	{
		Collection<AsyncHttpTask> tasks = inProgress.values();
		ArrayList<AsyncHttpTask> tasksToCancel = new ArrayList<AsyncHttpTask>();
		for (AsyncHttpTask task : tasks)
		{
			if (tag == task.getRequestTag())
				tasksToCancel.add(task);
		}
		
		for (AsyncHttpTask task : tasksToCancel)
		{
			cancelRequest(task.getRequest());
		}
	}

	public static void logPendingRequests()
	{
		// Purging first drops cancelled Futures so the logged queue size counts only live work.
		executor.purge();

		OblelioApplication.log(TAG, "inProgress array size => " + inProgress.size() + " \nExecutor active threads => " +
				executor.getActiveCount() + " \nExecutor queue size => " + executor.getQueue().size());
	}
}
