/*
 * Holds a fixed list of integer settings, each named by a key, and mirrors them into a Properties
 * table under a key prefix. Subclasses supply the keys and defaults, then call init to load the
 * values. setValue and updatePropertyKeyRoot write back, so only values that differ from their
 * defaults appear in the table.
 */
package nordezo;

import java.util.Properties;

public class Parameters
{
   private int [] mValues;
   private String [] mKeys;
   private Properties mProperties;
   private int mNumValues;
   private String mPropertyKeyRoot;
   /**
    * Instance holding the default values; value i is compared with mDefaults.mValues[i] to decide
    * whether it is a default.
    */
   private Parameters mDefaults;

   /**
    * Builds a defaults-only holder with no keys, root or properties.
    */
   private Parameters(int [] defaults)
   {
      mNumValues = defaults.length;
      mKeys = null;
      mValues = new int [ mNumValues ];
      for (int i = 0; i < mNumValues; i++)
         mValues[i] = defaults[i];
   }
   
   protected Parameters(String [] keys, int [] defaults)
   {
      mNumValues = keys.length;
      mKeys = keys;
      mDefaults = new Parameters(defaults);
      mValues = new int [ mNumValues ];
      for (int i = 0; i < mNumValues; i++)
         mValues[i] = defaults[i];
   }
   
   /**
    * Shares an existing defaults instance, whose value array must have at least keys.length
    * entries.
    */
   protected Parameters(String [] keys, Parameters defaults)
   {
      mNumValues = keys.length;
      mKeys = keys;
      mDefaults = defaults;
      mValues = new int [ mNumValues ];
      for (int i = 0; i < mNumValues; i++)
         mValues[i] = defaults.mValues[i];
   }
   
   /**
    * Each value is read from the key root plus name and falls back to the default; a non-numeric
    * property makes Integer.valueOf throw NumberFormatException.
    */
   protected void init(Properties props, String root)
   {
      mProperties = props;
      mPropertyKeyRoot = root;

      for (int i = 0; i < mNumValues; i++)
         mValues[i] = Integer.valueOf(mProperties.getProperty(mPropertyKeyRoot + mKeys[i],
               "" + mDefaults.mValues[i]));
   }
   
   private void storeProperties()
   {
      if (mProperties == null)
         return;
      
      for (int i = 0; i < mNumValues; i++)
         storeProperty(i);
   }
   
   /**
    * Only non-default values are written; a value equal to its default removes the key, which
    * keeps the table minimal.
    */
   private void storeProperty(int index)
   {
      if (mProperties == null)
         return;
      
      if (mValues[index] != mDefaults.mValues[index])
         mProperties.setProperty(mPropertyKeyRoot + mKeys[index], "" + mValues[index]);
      else
         mProperties.remove(mPropertyKeyRoot + mKeys[index]);
   }
   
   private void removeProperties()
   {
      if (mProperties == null)
         return;
         
      for (int i = 0; i < mNumValues; i++)
         mProperties.remove(mPropertyKeyRoot + mKeys[i]);
   }
   
   /**
    * Moves every stored entry from the old prefix to the new one and returns false if the prefix
    * is unchanged. Throws if init has not yet set a root.
    */
   protected boolean updatePropertyKeyRoot(String newValue)
   {
      if (mPropertyKeyRoot == null)
         throw new IllegalArgumentException("Cannot set filename on default parameters.");
      if (newValue == null)
         throw new IllegalArgumentException("Cannot set null property key root.");
      if (newValue.equals(mPropertyKeyRoot))
         return false;
      
      removeProperties();
      mPropertyKeyRoot = newValue;
      storeProperties();
      return true;
   }
   
   protected int getValue(int index)
   {
      return mValues[index];
   }
   
   protected int getValue(int index, boolean [] isDefault)
   {
      isDefault[0] =(mValues[index] == mDefaults.mValues[index]);
      return mValues[index];
   }
   
   /**
    * A value of -1 means reset to the default. Returns true only when the value changed, and only
    * then is the property updated.
    */
   protected boolean setValue(int index, int newValue)
   {
      if (newValue == -1)
         newValue = mDefaults.mValues[index];
      if (mValues[index] == newValue)
         return false;
      mValues[index] = newValue;
      storeProperty(index);
      return true;
   }
}
