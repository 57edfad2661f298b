package ca.vallania.nee_vo.security;

/**
 * A login identity (the account's e-mail) and its password in plain text.
 */
public class Credentials {
    private final String username;
    private final String password;

    /**
     * Both values are kept exactly as given; nothing here checks them for null or emptiness.
     */
    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
