/*
 * Tree node whose getChild takes a 1-based index into children.
 */
package com.game;

public final class TreeNode
{
    public String name;
    int saveAllowed;
    int top;
    TreeNode[] children;

    public TreeNode()
    {
    }

    public final TreeNode getChild(int index)
    {
        return children[index - 1];
    }
}
