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
	private String id = null;
	private long title = 0L;
	
	/**
	 * The constructor of the class.
	 * 
	 * @param title The actual title
	 * @param id The provided ID
	 */
	public IdTitlePair(long title, String id) {
		this.title = title;
		this.id = id;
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
			this.title = Long.parseLong(split[0]);
			this.id = split[1];
		}
	}
	
	/**
	 * Gets the string part of the pair.
	 * 
	 * @return The string part
	 */
	public String getTitle() {
		return this.id;
	}
	
	/**
	 * Gets the numeric part of the pair.
	 * 
	 * @return The numeric part
	 */
	public long getId() {
		return this.title;
	}
	
	/**
	 * Checks whether this object instance is valid or not.
	 * 
	 * @return Is this object valid?
	 */
	public boolean isValid() {
		return (this.title != 0L && this.id != null);
	}
	
	/**
	 * Serializes this object into its string representation.
	 * 
	 * @return The string representation
	 */
	public String serialize() {
		return (String.valueOf(this.title) + "," + this.id);
	}
}
