/*
 * Loads 29 role records, each a name and a description, from the renwu.bin resource into an array
 * held by the loading instance; getRole then returns them by one-based id, so loadRoles must run
 * first.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RoleInfo {
	
	String name;
	String description;
	private RoleInfo[] roles;
	
	/**读取人物信息
	 * 
	 */	
	public final void loadRoles()	{
		
		// The array is created only once, so a second load refills the same 29 slots.
		if(this.roles==null)this.roles=new RoleInfo[29];
		InputStream is=this.getClass().getResourceAsStream("/renwu.bin");
		DataInputStream dis=new DataInputStream(is);
		 
		 try	{
			 for(int i=0;i<roles.length;i++)	{
				 this.roles[i]=new RoleInfo();
				 // 跳过两个未使用的字节
				 dis.readByte();
				 dis.readByte();
				 roles[i].name=dis.readUTF();	
				 roles[i].description=dis.readUTF();

			 }
		 }catch(IOException e)	{
			 e.printStackTrace();
		 }
		 
		try	{
			is.close();
			
		}catch(IOException e)	{
			e.printStackTrace();
		}
		 
	}
	
	public final RoleInfo getRole(int id)	{
		// One-based: id 1 gives roles[0], so valid ids are 1 to 29.
		return roles[id-1];
		 
	}

}
