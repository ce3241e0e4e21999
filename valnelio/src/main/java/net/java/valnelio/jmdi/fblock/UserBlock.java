package net.java.valnelio.jmdi.fblock;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.Hex;
import net.java.valnelio.common.util.Log;

/** A block for storage of user information.  This is a specialization of a GenericStoreBlock.
fields: uid, username, group, email, password
*/
public class UserBlock extends GenericStoreBlock {
  /** Attribute "isAdmin" - true for admin users. */
  public static final String ISADMIN = "isAdmin";
  /** Attribute "uid" - the user id. */
  public static final String UID = "uid";
  /** Attribute "userName" - the user name. */
  public static final String USERNAME = "userName";
  /** Attribute "securityGroup" - the security group. */
  public static final String SECURITY_GROUP = "securityGroup";
  /** Attribute "orgGroup" - the organization group. */
  public static final String ORG_GROUP = "orgGroup";
  /** The security group user attribute. Used with conversion. */
  public static final String SECURITY_GROUP_ATTR = "securityGroup";
  /** Original organizational group user attribute. */
  public static final String OLD_ORG_GROUP_ATTR = "group";
  /** The organizational group user attribute. */
  public static final String ORG_GROUP_ATTR = "orgGroup";
  /** The email address user attribute. */
  public static final String EMAIL_ATTR = "email";
  /** The user registration code (secret). */
  public static final String REG_CODE_ATTR = "regCode";
  /** The user password static attribute. */
  public static final String PASSWORD_ATTR = "password";
  /** A default user role. */
  public static final String USER_ROLE = "user";
  /** A default administrative role. */
  public static final String ADMIN_ROLE = "admin";

  static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.UserBlock");

  String defaultSecurityGroup = "";

  Random rand = new SecureRandom();

/** Get a user id by user name.
This expects a unique user name.
@param userName - the user name
@return the long user id
*/  
  public long getUserId(String userName) {
    long uid = -1;
    try {
      uid = getIdByName(userName);
    } catch (SQLException e) {
      log.log(1, "Exception getting user id for " + userName, e);
    }
    return uid;
  }
  
/** Get a user id to user name map.
@return the map
*/  
  @Override
  public Map getAllMap() {
    Map user2Id = null;
    try {
      user2Id = getAll().getHashtable();
    } catch (SQLException e) {
      log.log(1, "Exception getting all users map", e);
    }
    return user2Id;
  }
  
/** Get user name for a user id.
@param uid - the long user id
@return the user name
*/  
  public String getUserName(long uid) {
    String userName = null;
    try {
      userName = getNameById(uid);
      
    } catch (SQLException e) {
      log.log(1, "Exception getting user name for id " + uid, e);
    }
    return userName;
  }

/** Check if user is an admin user.
@param uid - the long user id
@return true if user is an admin user
*/  
  public boolean isUserAdmin(long uid) {
    boolean isAdmin = false;
    try {
      String securityGroup = getAttr(uid, SECURITY_GROUP);
      isAdmin = ADMIN_ROLE.equals(securityGroup);
    } catch (SQLException e) {
      log.log(1, "Exception getting security group for user " + uid, e);
    }
    return isAdmin;
  }

/** Get the user id from a probe name.
@param probeId - the probe valnelio id string
@return the user id, or -1 if probe name unknown
@exception Exception - unexpected problem locating the user id
*/  
  public long getUserIdFromProbeName(String probeId) throws Exception {
    ValnelioId probeJid = new ValnelioId(probeId);
    String identity = probeJid.getIdentity();
    if (identity == null) {
      return -1;
    }

    // Get the registration code
    long regCode = userDisplayToRegCode(identity);

    // Get the first user id that matches
    Vector allUids = getIdsByAttr(REG_CODE_ATTR, regCode + "");
    if (allUids == null || allUids.size() == 0) {
      return -1;
    }
    return ((Number)allUids.get(0)).longValue();
  }

/** Get the user registration code.
@param uid - the long user id
@return the user registration code
@exception Exception - unexpected exception with database access
*/  
  public String getUserRegCode(long uid) throws Exception {
    String rcStr = getAttr(uid, REG_CODE_ATTR);
    if (rcStr == null) {
      return null;
    }
    long regCode = Long.parseLong(rcStr);
    return regCodeToUserDisplay(regCode);
  }

  
/** Add a new user.  
A registration code and the default security group are filled in if not given.
@param userName - the user name (e.g. "john")
@param password - the user password
@param userAttr - an ArgArray of user attributes (e.g. "email")
@exception Exception - unexpected database error
@exception IllegalArgumentException user already exists
*/
  public void addUser(String userName, String password, ArgArray userAttr) throws Exception {
    if (getIdByName(userName) >= 0) {
      log.log(1, "User " + userName + " already exists");
      throw new IllegalArgumentException("User " + userName + " already exists");
    }
    if (userAttr.get(REG_CODE_ATTR) == null) {
      findNewRegCode(userAttr);
    }
    if (userAttr.get(SECURITY_GROUP) == null) {
      userAttr.put(SECURITY_GROUP, defaultSecurityGroup);
    }

    // Put the hashed password into the dbase
    String mdPassword = passwordHash(password);
    userAttr.put(PASSWORD_ATTR, mdPassword);

    long uid = insert(0, userName);
    setAllAttrs(uid, userAttr.getHashtable());
  }

/** 
Find an unused non-negative regCode, and put it in the userAttr array as a string.
@param userAttr - the user attribute array to set the reg code into.
@exception SQLException - database exception
*/    
  private void findNewRegCode(ArgArray userAttr) throws SQLException {
    Vector uidList;
    long regCode;
    do {
      regCode = createRegCode();
      uidList = getIdsByAttr(REG_CODE_ATTR, regCode + "");
    } while (uidList != null && uidList.size() != 0);
      
    userAttr.put(REG_CODE_ATTR, regCode + "");
  }
  
/** 
Create a new random registration code.
@return the new registration code
*/
  private long createRegCode() {
    long rnd;
    for (rnd = rand.nextLong(); rnd == 0 || rnd == Long.MIN_VALUE; rnd = rand.nextLong()) {
      // skip zero and values that cannot be negated
    }
    if (rnd < 0) {
      rnd = -rnd;
    }
    String regStr = regCodeToUserDisplay(rnd);

    return userDisplayToRegCode(regStr);
  }

/** Configuration file command options:
<pre> 
  String defaultSecurityGroup - the default security group (i.e. admin or user)
</pre>
@param configuration - the configuration array
@exception Exception - configuration errors
@exception IllegalArgumentException - missing arguments
*/
  @Override
  public void configure(ArgArray configuration) throws Exception {
    defaultSecurityGroup = configuration.getString("UserBlock.defaultSecurityGroup", USER_ROLE);

    if (configuration.get("tableName") == null) {
      configuration.put("tableName", "user");
    }

    if (md == null) {
      md = MessageDigest.getInstance("MD5");
    }
    super.configure(configuration);
  }

  
/**
Convert long reg code to a user readable display form.
Note: to convert back, any chars from ':' on are eliminated, then
all '*' chars are eliminated before converting to long id.
@param regCode - the long reg code
@return a user readable string
*/
  public String regCodeToUserDisplay(long regCode) {
    StringBuffer rcBuf = new StringBuffer("00000000000000000000");
    rcBuf.append(regCode);
    rcBuf.delete(0, rcBuf.length() - 18);
    rcBuf.insert(0, "00");
    rcBuf.delete(20, 1000);
    rcBuf.insert(15, '*');
    rcBuf.insert(10, '*');
    rcBuf.insert(5, '*');
    return rcBuf.toString();
  }

/** Convert a user display string into a number.
If the digits are empty or too long, 0 is returned.
@param regCodeStr - the user display string
@return the long registration code
*/  
  private long userDisplayToRegCode(String regCodeStr) {
    regCodeStr = regCodeStr.replaceAll(":.*", "");
    regCodeStr = regCodeStr.replaceAll("\\*", "");
    regCodeStr = regCodeStr.replaceFirst("^00", "");
    if (regCodeStr.length() > 18 || regCodeStr.length() == 0) {
      regCodeStr = "0";
    }
    return Long.parseLong(regCodeStr);
  }

/** Set the user password.
@param uid - the user id
@param oldPassword - the old user password in clear text
@param newPassword - the new user password in clear text
@return false if the old password does not match, true if the password was set
@exception Exception - internal error
*/  
  public boolean setUserPassword(long uid, String oldPassword, String newPassword)
          throws Exception {
    try {
      String oldMdPasswd = passwordHash(oldPassword);
      String newMdPasswd = passwordHash(newPassword);
      String oldPwd = getAttr(uid, PASSWORD_ATTR);
      if (!oldPwd.equals(oldMdPasswd)) {
        return false;
      }
      setAttr(uid, PASSWORD_ATTR, newMdPasswd);
    } catch (SQLException e) {
      throw new Exception("Error setting password (" + uid + ")", e);
    }

    return true;
  }
  
  private static MessageDigest md;

/** Hash a clear password.
@param passwd - the clear password
@return the hashed password.
*/
  public String passwordHash(String passwd) {
    synchronized (md) {
      md.reset();
      md.update(passwd.getBytes());
      passwd = Hex.toHexString(md.digest());
    }
    return passwd;
  }

  /**
  Converts from the old user tables to the generic store.
  @param configuration - not used
  */
  private void convertOldTable(ArgArray configuration) {
    Connection dbCon = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      dbCon = dbBlock.getConnection();
      stmt = dbCon.prepareStatement("select users.id, username, pwd, role from users, user_roles, roles where users.id = user_roles.user_id and user_roles.role_id = roles.id");
      rs = stmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(1);
        String name = rs.getString(2);
        String pwd = rs.getString(3);
        String role = rs.getString(4);
        if (getIdByName(name) < 0) {
          log.log(2, "Converting user: " + name + "(" + id + "), role=" + role);
          gs.insert(id, 0, name);
          gs.setAttr(id, PASSWORD_ATTR, pwd);
          gs.setAttr(id, SECURITY_GROUP_ATTR, role);
        }
      }
      rs.close();
      rs = null;
      stmt.close();
      stmt = null;
      dbBlock.returnConnection(dbCon);
    } catch (SQLException e) {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch(Exception e1) {
        // ignore
      }
      dbBlock.closeConnection(dbCon);
      log.log(1, "Exception converting old user table" + e.getMessage());
    }
  }


} // ends UserBlock class
