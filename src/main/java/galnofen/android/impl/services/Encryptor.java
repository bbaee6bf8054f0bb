package galnofen.android.impl.services;

/**
 * 
 * Abstract the encryption and decryption of string and byte array.<br/>
 * It can be used to encrypt data before saving it to a given storage<br/>
 * and then decrypt that data when getting it back out
 */
public interface Encryptor {
	/**
	 * Transform a given string to an encrypted string 
	 * 
	 * @param value
	 * @return encrypted string
	 */
	public String encrypt (String value);
	
	/**
	 * Transform a given byte array to an encrypted byte array  
	 * 
	 * @param value
	 * @return encrypted byte array
	 */
	public byte[] encrypt (byte[] value);
	
	/**
	 * Transform a given encrypted string to its decrypted representation
	 *  
	 * @param value 
	 * @return the decrypted representation of the given string
	 */
	public String decrypt (String value);
	
	/**
	 * Transform a given encrypted byte array to its decrypted representation
	 *  
	 * @param value
	 * @return return the decrypted representation of the given byte array
	 */
	public byte[] decrypt (byte[] value);
}
