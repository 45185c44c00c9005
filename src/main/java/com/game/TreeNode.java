package com.game;

public final class TreeNode
{
    public String name;
    int left;
    int top;
    TreeNode[] children;

    public TreeNode()
    {
    }

    /**
     * The index is 1-based, so 0 throws.
     */
    public final TreeNode getChild(int index)
    {
        TreeNode child;
        return child = children[index - 1];
    }
}
