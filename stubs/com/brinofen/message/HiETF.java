// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

/**
 * ETF树：带值的命名节点
 */
public class HiETF {
	private final String name;
	private String value;
	private final List<HiETF> children = new ArrayList<HiETF>();

	public HiETF(String name) {
		this.name = name;
	}

	public HiETF appendNode(String name) {
		HiETF node = new HiETF(name);
		children.add(node);
		return node;
	}

	private HiETF getChild(String name) {
		for (HiETF node : children) {
			if (node.name.equals(name))
				return node;
		}
		return null;
	}

	public void setChildValue(String name, String value) {
		HiETF node = getChild(name);
		if (node == null)
			node = appendNode(name);
		node.value = value;
	}

	public String getChildValue(String name) {
		HiETF node = getChild(name);
		return node == null ? null : node.value;
	}

	public boolean isExist(String name) {
		return getChild(name) != null;
	}

	public void removeChildNode(String name) {
		children.remove(getChild(name));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		if (value != null)
			sb.append('=').append(value);
		if (!children.isEmpty())
			sb.append(children);
		return sb.toString();
	}
}
