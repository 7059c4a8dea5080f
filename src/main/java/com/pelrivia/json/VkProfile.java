/*
 * Profile that also carries the VK user id, set by JsonHelper.vkDeserializeMyself.
 */
package com.pelrivia.json;

public class VkProfile extends Profile {

	private String vkId;

	public String getVkId() {
		return vkId;
	}

	public void setVkId(String vkId) {
		this.vkId = vkId;
	}

}
