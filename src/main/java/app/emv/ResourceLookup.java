/*
 * Finds an Android resource id by reflection on the app's generated R class, reading the named
 * static field from the nested class for the resource type.
 */
package app.emv;

import android.content.Context;
import app.log.Logger;

public class ResourceLookup {

	/**
	 * Nested class names look like pkg.R$string, so the part after '$' is compared with defType.
	 * Returns 0 when no class or field matches or when reflection fails.
	 */
	public static int getResourceId(Context context, String defType, String resName)
	{
		String packageName = context.getPackageName(); /* 本项目包名目录 */
		Logger.logInfo(ResourceLookup.class, "packageName = " + packageName);
		String resPath = packageName+"."+defType+"."+resName;
		Logger.logInfo(ResourceLookup.class, resPath);
		int resourceId = 0;
		try {
			//根据R文件来获取资源
			Class[] clazz = Class.forName(packageName+".R").getClasses();
			Class desireClass = null;
			for (int i = 0; i < clazz.length; i++)
			{
				//获取R类的内部类名称，截出后半部分与所需的资源类型比较 如：$dimen、$string
				String resourceType = clazz[i].getName().split("\\$")[1];
				if(resourceType .equals( defType))
				{
					desireClass = clazz[i];
					break;
				}
			}
			
			if( desireClass != null )
				resourceId = desireClass.getField( resName ).getInt( desireClass );
		}catch( Exception e ){
			Logger.logWarn(ResourceLookup.class, "资源文件丢失，请确保R."+ defType + "." + resName + "资源存在！");
			Logger.logWarn(ResourceLookup.class, "sdk2.0.18版本以上扫码将尽量使用系统服务，请升级系统再试！");
			Logger.logWarn(ResourceLookup.class, "如果使用sdk本地扫码服务，请确保sdk老版本中资源文件移植完全！");
		}
		return resourceId;
	}
}
