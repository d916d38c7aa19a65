/*
 * Spring Security user lookup for username and password login, run in a read-only transaction. The
 * account found by username becomes a User whose password is its first active credential, whose
 * enabled flag follows the account and which has no authorities; it is then wrapped in OCPUser
 * with the account id.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.PasswordCredentials;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OCPUsernamePasswordUserService implements UserDetailsService {

    private final IAccountSearchService accountSearchService;

    public OCPUsernamePasswordUserService(IAccountSearchService accountSearchService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        return this.accountSearchService.findByUsername(username)
                .map(this::toUserDetails)
                .orElseThrow(() -> new UsernameNotFoundException(MessageFormat.format("User ''{0}'' not found", username)));
    }

    private UserDetails toUserDetails(Account account) {
        // The three true arguments mark the account as not expired, credentials not expired and
        // not locked; only the enabled flag varies.
        var user = new User(account.getUsername(), this.getPassword(account), account.isEnabled(), true, true, true, List.of());
        return new OCPUser(account.getId(), user);
    }

    private String getPassword(Account account) {
        return account.getPasswordCredentials().stream()
                .filter(PasswordCredentials::isActive)
                .findFirst()
                .map(PasswordCredentials::getPassword)
                .orElse("");
    }
}
