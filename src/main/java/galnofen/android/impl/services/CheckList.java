package galnofen.android.impl.services;

import java.util.List;

/**
 *  This check list helps to see if a task has been successfully completed.<br/>
 *  The check list does that by setting a given value to a given key after a given task has been completed. Then every time that check list is called it verifies if it has already executed.
 *  
 *  If the given key is already there then it returns true otherwise it returns false.
 */
public class CheckList {

	private final Store store;
	
	public CheckList(Store store) {
		super();
		this.store = store;
	}

	/**
	 * Adds the given key to the check list if not there and reset the value to an empty string<br/>
	 * If the check list has already the given key then it does nothing
	 * @param key
	 */
	public void createTask(String key) {
		if (!this.hasTask(key)) {
			resetTask(key);
		}
	}
	
	/**
	 * Reset value of the given key to an empty string
	 * @param key
	 */
	public void resetTask(String key) {
		this.store.save(key, "", this);
	}
	
	/**
	 * Updates the value of the given key to indicate that the task has been completed.
	 * @param key
	 */
	public void finishTask(String key) {
		this.updateTask(key, key);
	}
	
	/**
	 * Associates the given key to the given value
	 * 
	 * @param key
	 * @param value
	 */
	public void updateTask(String key, String value) {
		this.store.save(key, value, this);
	}
	
	/**
	 * return the value associated to a given key or null if there is none
	 * 
	 * @param key
	 * @return a String value corresponding to the given key
	 */
	public String getTaskValue(String key) {
		return this.store.get(key, this);
	}
	
	/**
	 * Checks the existence of a given key of the check list if found returns true otherwise false.
	 * 
	 * @param key
	 */
	public boolean hasTask(String key) {
		return this.store.get(key, this) != null; 
	}
	
	/**
	 * Check the existence of the key and whether its value marks the task as finished
	 * 
	 * @param key
	 * @return true if key exists and its value equals the key
	 */
	public boolean isTaskFinish(String key) {
		String value = getTaskValue(key);
		return value != null && value.equals(key);
	}

	public List<String> allTaskName() {
		return store.getKeys(this);
	}
}
