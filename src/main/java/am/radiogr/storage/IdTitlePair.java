package am.radiogr.storage;

/**
 * This class represents an ID with its corresponding
 * title.
 */
public class IdTitlePair {
	/*
	 * These are the attributes declared. This class is
	 * a pair of a title with its respective ID.
	 */
	private String title = null;
	private long id = 0L;
	
	/**
	 * The constructor of the class.
	 * 
	 * @param title The actual title
	 * @param id The provided ID
	 */
	public IdTitlePair(long id, String title) {
		this.id = id;
		this.title = title;
	}
	
	/**
	 * The constructor method that parses a string representing
	 * the pair, as written by {@link #serialize()}.
	 * 
	 * @param str The string representing the pair
	 */
	public IdTitlePair(String str) {
		// Only parse a non-null string
		if (str != null) {
			// Split the specified string
			// Split at the first comma only, so the string part may hold commas
			String[] split = str.split(",", 2);
			
			// Assign the respective properties
			this.id = Long.parseLong(split[0]);
			this.title = split[1];
		}
	}
	
	/**
	 * Gets the string part of the pair.
	 * 
	 * @return The string part
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Gets the numeric part of the pair.
	 * 
	 * @return The numeric part
	 */
	public long getId() {
		return this.id;
	}
	
	/**
	 * Checks whether this object instance is valid or not.
	 * 
	 * @return Is this object valid?
	 */
	public boolean isValid() {
		return (this.id != 0L && this.title != null);
	}
	
	/**
	 * Serializes this object into its string representation.
	 * 
	 * @return The string representation
	 */
	public String serialize() {
		return (String.valueOf(this.id) + "," + this.title);
	}
}
