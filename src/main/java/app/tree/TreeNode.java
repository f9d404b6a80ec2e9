package app.tree;

/*
 * TreeNode class
 * Represents a node inside a Tree
 */
public abstract class TreeNode {
	/**
	 * @return returns a boolean indicating if this node has a parent node
     */
	public boolean hasParent() {
		// A node with no parent is treated as a root of its tree.
		return this.getParent() != null;
	}

	/**
	 * @return returns this node's parent (can be null)
     */
	public abstract TreeNode getParent();

	/**
	 * @return returns this node's name
     */
	public abstract String getName();
}
