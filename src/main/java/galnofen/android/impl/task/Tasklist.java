/*
 * Holds task executions keyed by task name, with additions and removals queued in two pending
 * lists and applied only when iterator() is called. This keeps the map unchanged while a caller
 * walks it, as the runner's tick does between calls.
 */
package galnofen.android.impl.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.TaskException;

public class Tasklist {

	private final HashMap<String, TaskExecution> map;
	private final ArrayList<TaskExecution> pendingAdd;
	private final ArrayList<TaskExecution> pendingRemove;

	public Tasklist() {
		map = new HashMap<String, TaskExecution>();
		pendingAdd = new ArrayList<TaskExecution>();
		pendingRemove = new ArrayList<TaskExecution>();
	}

	/**
	 * Throws for a null task or name, a name already present or pending, or an execution already
	 * held; the one exception is an execution still pending removal, whose removal is cancelled
	 * instead. A different execution with the same name stays rejected until the old one is
	 * cleaned out.
	 */
	public synchronized boolean add(TaskExecution execution) throws TaskException {
		Task task = execution.getTask();
		if (task == null || task.getName() == null || map.containsKey(task.getName()) || map.containsValue(execution)
				|| isPendingAdd(task.getName())) {
			if (task == null || task.getName() == null || !pendingRemove.contains(execution)) {
				throw ExceptionManager.newException(TaskException.class, "Task submission error");
			} else {
				pendingRemove.remove(execution);
			}
		} else {
			pendingAdd.add(execution);
		}
		return true;
	}

	private boolean isPendingAdd(String taskName) {
		for (TaskExecution exe : pendingAdd) {
			if (taskName.equals(exe.getName())) {
				return true;
			}
		}
		return false;
	}

	public synchronized Task remove(String taskName) {
		TaskExecution exe = get(taskName);
		if (exe != null) {
			pendingRemove.add(exe);
			return exe.getTask();
		}
		return null;
	}

	/**
	 * Only executions already in the map count; one still waiting in pendingAdd is not found and
	 * null comes back.
	 */
	public synchronized Task remove(TaskExecution execution) {
		Task task = null;
		if (map.values().contains(execution)) {
			pendingRemove.add(execution);
			task = execution.getTask();
		}
		return task;
	}

	private void fill() {
		Iterator<TaskExecution> it = pendingAdd.iterator();
		while (it.hasNext()) {
			TaskExecution exe = it.next();
			map.put(exe.getTask().getName(), exe);
		}
		pendingAdd.clear();
	}

	private void clean() {
		Iterator<TaskExecution> it = pendingRemove.iterator();
		while (it.hasNext()) {
			TaskExecution exe = it.next();
			map.remove(exe.getTask().getName());
		}
		pendingRemove.clear();
	}

	public synchronized TaskExecution get(String taskName) {
		return map.get(taskName);
	}

	public synchronized Iterator<TaskExecution> iterator() {
		clean();
		fill();
		return map.values().iterator();
	}
}
