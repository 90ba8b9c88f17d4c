/*
 * Named group whose equality and hash use only the id, so two groups with one id but different
 * names are equal.
 */
package unnamed;

public class Group extends Identity {
	private int id;
	
	private String name;
	
	public Group(int id, String name) {
		super();
		this.id = id;
		this.name = new String(name);
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return new String(name);
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof Group)) {
			return false;
		}
		Group g = (Group) o;
		
		return id == g.getId();
	}
	
	public int hashCode() {
		return id;
	}
}
