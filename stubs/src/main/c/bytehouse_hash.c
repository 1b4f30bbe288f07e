int bytehouse_placeholder;
